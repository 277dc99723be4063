/*
 * A no-op action for places that require a callback but need no behaviour.
 */
package app.brisaria.android.presentation.profile.edit.picture

private class EmptyAction : () -> Unit {
    override fun invoke() {}
}
