/*
 * Callable whose invoke does nothing, private to this file.
 */
package app.brisaria.android.presentation.explore

private object ResizeImageNoOp : () -> Unit {
    override fun invoke() {
        // NOP
    }
}
