/*
 * Closes a dialog, then runs the negative callback, in that order.
 */
package app.brisaria.android.presentation.profile.edit.picture

private class DismissAndNegativeActionB(
    private val closeDialog: () -> Unit,
    private val onNegativeAction: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        closeDialog.invoke()
        onNegativeAction.invoke()
    }
}
