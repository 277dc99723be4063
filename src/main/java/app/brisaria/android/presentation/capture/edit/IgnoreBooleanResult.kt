/*
 * Singleton Boolean callback that discards its argument, for callers that need a no-op result
 * handler.
 */
package app.brisaria.android.presentation.capture.edit

object IgnoreBooleanResult : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
