/*
 * Reacts to a tapped capture by either showing a snackbar or navigating to it, depending on the
 * capture's processing state.
 */
package app.brisaria.android.presentation.profile

import android.content.Context

import app.brisaria.android.domain.model.capture.Capture

class CaptureClickHandler(
    private val onShowSnackBar: (String) -> Unit,
    private val context: Context,
    private val onNavigateToCapture: (String, Capture) -> Unit,
    private val uiState: ProfileViewModel.ProfileUiState,
) : (Capture) -> Unit {
    override fun invoke(capture: Capture) {
        when (capture.state) {
            // A failed capture never opens; the snackbar text is built from the context and the
            // capture's error code.
            Capture.Companion.CaptureState.FAILED_IN_PROCESSING -> onShowSnackBar(
                getFailedCaptureMessage(context,
                    capture.errorCode)
            )

            else -> onNavigateToCapture(uiState.userName, capture)
        }
    }
}
