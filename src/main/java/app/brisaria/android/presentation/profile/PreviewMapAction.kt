/*
 * No-argument action that opens the map for whichever capture the given UI state currently
 * previews, passing the user's name and ID.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.model.capture.Capture

class PreviewMapAction(
    private val uiState: ProfileViewModel.ProfileUiState,
    private val onNavigateToMap: (String, String, Capture) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With no previewed capture the call does nothing.
        uiState.previewedCapture?.let { capture ->
            onNavigateToMap(
                uiState.userName,
                uiState.userId,
                capture,
            )
        }
    }
}
