/*
 * Supplies a no-argument action that does nothing when invoked.
 */
package app.brisaria.android.presentation.camera.compose

internal object EmptySettingViewModelAction : () -> Unit by {}
