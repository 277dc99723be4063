/*
 * Supplies a navigation handler that accepts any destination and does nothing.
 */
package app.brisaria.android.presentation.camera.compose

import app.brisaria.android.presentation.settings.compose.NavigationDestinations

internal object NavigationDestinationIgnorer : (NavigationDestinations) -> Unit by {}
