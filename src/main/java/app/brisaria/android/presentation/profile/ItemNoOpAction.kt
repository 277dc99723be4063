/*
 * A no-argument action that returns Unit and does nothing else.
 */
package app.brisaria.android.presentation.profile

object ItemNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
