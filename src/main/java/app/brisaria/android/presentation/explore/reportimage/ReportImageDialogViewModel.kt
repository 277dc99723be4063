/*
 * Drives a dialog for reporting an image. show stores the image id and resets the form,
 * selectReason and updateFeedback fill the form in, and submitReport sends it through the report
 * controller on the IO dispatcher. All state lives in one StateFlow that is exposed read-only and
 * written by casting it back to mutable, with each change copying the previous snapshot.
 * submitReport expects show to have set the image id and selectReason to have picked a reason.
 * Success and error are one-shot flags that the UI clears with consumeSuccess and consumeError.
 */
package app.brisaria.android.presentation.explore.reportimage

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.reporting.ReportController
import app.brisaria.android.domain.controller.reporting.ReportControllerImpl
import com.brisaria.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReportImageDialogViewModel(application: Application) : AndroidViewModel(application) {

    private val reportingController: ReportController = ReportControllerImpl()

    /**
     * Pairs a string resource shown to the user with the server-side reason enum that is sent in
     * the report.
     */
    data class ReportImageReason(
        val displayStringId: Int,
        val value: BrisariaServerFacade.ImageReportReason
    )

    /**
     * The six reasons are fixed at construction, and every later update copies the state, so this
     * list stays the same for the ViewModel's whole life.
     */
    val uiState: StateFlow<ReportImageDialogUiState> = MutableStateFlow(
        ReportImageDialogUiState(
            reasons = listOf(
                ReportImageReason(
                    R.string.report_image_reason_privacy,
                    BrisariaServerFacade.ImageReportReason.PRIVACY
                ),
                ReportImageReason(
                    R.string.report_image_reason_inappropriate,
                    BrisariaServerFacade.ImageReportReason.ABUSE
                ),
                ReportImageReason(
                    R.string.report_image_reason_low_quality,
                    BrisariaServerFacade.ImageReportReason.LOW_QUALITY
                ),
                ReportImageReason(
                    R.string.report_image_reason_inaccurate_location,
                    BrisariaServerFacade.ImageReportReason.INACCURATE_LOCATION
                ),
                ReportImageReason(
                    R.string.report_image_reason_unlawfull,
                    BrisariaServerFacade.ImageReportReason.UNLAWFUL
                ),
                ReportImageReason(
                    R.string.report_image_reason_other,
                    BrisariaServerFacade.ImageReportReason.OTHER
                )
            )
        )
    )

    /**
     * Set by show and read when the report is sent, so it stays empty until show runs.
     */
    private var imageId: String = ""

    data class ReportImageDialogUiState(
        val isShown: Boolean = false,
        val reasons: List<ReportImageReason>,
        val selectedReason: ReportImageReason? = null,
        val feedback: String? = null,
        val isSubmitEnabled: Boolean = false,
        val isLoading: Boolean = false,
        val isSuccess: Boolean = false,
        val isError: Boolean = false
    )

    fun selectReason(reason: ReportImageReason) {
        /**
         * Picking any reason enables submit and clears an earlier error, so the user can retry.
         */
        uiState.asMutable().value = uiState.value.copy(
            selectedReason = reason,
            isSubmitEnabled = true,
            isError = false
        )
    }

    fun updateFeedback(feedback: String) {
        uiState.asMutable().value = uiState.value.copy(feedback = feedback, isError = false)
    }

    fun submitReport() {
        // Ignores repeat taps while a request is in flight.
        if (uiState.value.isLoading) return
        uiState.asMutable().value = uiState.value.copy(isLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            // The reason and feedback are read from the state at send time, inside the coroutine,
            // so the latest edits are included.
            when (
                reportingController.reportImage(
                    imageId,
                    uiState.value.selectedReason!!.value,
                    uiState.value.feedback
                )
            ) {
                ReportController.ReportResponse.Success -> {
                    uiState.asMutable().value =
                        uiState.value.copy(isLoading = false, isSuccess = true, isError = false)
                    // Closing the dialog leaves isSuccess true until consumeSuccess, so the UI can
                    // still react to the result after the dialog hides.
                    hide()
                }
                is ReportController.ReportResponse.Error -> {
                    // On error the dialog stays open with the reason and feedback intact, so the
                    // user can resubmit.
                    uiState.asMutable().value =
                        uiState.value.copy(isLoading = false, isSuccess = false, isError = true)
                }
            }
        }
    }

    fun show(imageId: String) {
        this.imageId = imageId
        // Resets every form field so that a previous report's reason, feedback or result does not
        // carry over to the new image.
        uiState.asMutable().value = uiState.value.copy(
            isShown = true,
            selectedReason = null,
            feedback = null,
            isSubmitEnabled = false,
            isLoading = false,
            isSuccess = false,
            isError = false
        )
    }

    fun hide() {
        // Leaves isSuccess and isError untouched, so pending one-shot results survive closing the
        // dialog.
        uiState.asMutable().value = uiState.value.copy(isShown = false, isLoading = false)
    }

    fun consumeSuccess() {
        uiState.asMutable().value = uiState.value.copy(isSuccess = false)
    }

    fun consumeError() {
        uiState.asMutable().value = uiState.value.copy(isError = false)
    }
}
