/*
 * Click handler that always calls the required positive action.
 */
package app.brisaria.android.common.design.components

class BrisariaDialogPositiveClick(
    private val onPositiveAction: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onPositiveAction()
    }
}
