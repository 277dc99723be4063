/*
 * Sends an image report with the current access token and turns any exception into an Error
 * response, so callers branch on the result instead of catching.
 */
package app.brisaria.android.domain.controller.reporting

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl

class ReportControllerImpl : ReportController {
    private val server = BrisariaServerFacade()
    private val TAG = "ReportControllerImpl"
    override suspend fun reportImage(
        imageId: String,
        reason: BrisariaServerFacade.ImageReportReason, comment: String?,
    ): ReportController.ReportResponse {
        return try {
            // The token is read on each call, so the latest value of the shared authentication
            // state is sent.
            val authToken = AuthenticationControllerImpl.accessToken.value
            server.reportImage(authToken, imageId, reason, comment)
            BrisariaLogger.d(TAG, "Image reported ID: $imageId reason: $reason comment: $comment")
            ReportController.ReportResponse.Success
        } catch (error: Exception) {
            // Any Exception from reading the token or from the server call ends here and is not
            // rethrown.
            BrisariaLogger.i(TAG, "Exception while reporting image", error)
            ReportController.ReportResponse.Error(error)
        }
    }
}
