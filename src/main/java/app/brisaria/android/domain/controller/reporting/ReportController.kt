/*
 * Declares image reporting as a suspend call whose outcome is returned as a sealed result rather
 * than thrown.
 */
package app.brisaria.android.domain.controller.reporting

import app.brisaria.android.data.BrisariaServerFacade

/**
 * Interface that grants access to the report controller.
 */
interface ReportController {
    suspend fun reportImage(
        imageId: String,
        reason: BrisariaServerFacade.ImageReportReason,
        comment: String? = null
    ): ReportResponse

    sealed class ReportResponse {
        object Success : ReportResponse()

        /**
         * The exception is nullable, so an Error may carry no cause.
         */
        data class Error(
            val exception: Exception?
        ) : ReportResponse()
    }
}
