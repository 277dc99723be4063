/*
 * A no-argument action whose invocation does nothing at all.
 */
package app.brisaria.android.presentation.profile

object ContentNoOpAction : () -> Unit {
    override fun invoke() {

    }
}
