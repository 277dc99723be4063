/*
 * Click handler that forwards to the optional negative action and does nothing when that action is
 * null.
 */
package app.brisaria.android.common.design.components

class BrisariaDialogNegativeClick(
    private val onNegativeAction: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onNegativeAction?.invoke()
    }
}
