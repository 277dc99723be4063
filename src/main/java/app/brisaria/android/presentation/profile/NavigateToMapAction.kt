/*
 * Bundles a fixed capture with the profile's user name and ID into a no-argument action that opens
 * the map for it.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.model.capture.Capture

class NavigateToMapAction(
    private val onNavigateToMap: (String, String, Capture) -> Unit,
    private val uiState: ProfileViewModel.ProfileUiState,
    private val capture: Capture,
) : () -> Unit {
    override fun invoke() {
        onNavigateToMap(
            uiState.userName,
            uiState.userId,
            capture
        )
    }
}
