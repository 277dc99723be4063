/*
 * Flips multi-select by negating the flag in the uiState captured at construction, so the action
 * must be recreated whenever that state changes.
 */
package app.brisaria.android.presentation.capture

/**
 * Button onClick lambda that toggles multi-select mode.
 */
internal class ToggleMultiSelectAction(
    private val localCaptureDetailsViewModel: LocalCaptureDetailsViewModel,
    private val uiState: LocalCaptureDetailsViewModel.CaptureDetailsUiState,
) : Function0<Unit> {
    override fun invoke() {
        localCaptureDetailsViewModel.toggleMultiSelect(!uiState.isMultiSelectEnabled)
    }
}
