/*
 * Passes the upload SDK its setup: a fixed retry delay, the caller's manifest decision, localized
 * UI strings and a callback that turns each upload lifecycle event into an analytics event. The
 * callback reads the automatic-uploads setting when an upload starts. It tags each logged start,
 * finish or cancellation with the current connection type, and it maps each finished state to a
 * completed, failed or cancelled analytics call. The object keeps no state between calls.
 */
package app.brisaria.android.common.sdk

import android.app.Application

import androidx.compose.runtime.internal.StabilityInferred

import app.brisaria.android.common.analytics.Analytics.Companion.UploadCancellationReason.SYSTEM_CANCELED
import app.brisaria.android.common.analytics.Analytics.Companion.UploadCancellationReason.USER_CANCELLED
import app.brisaria.android.common.analytics.Analytics
import app.brisaria.android.common.analytics.providers.analyticsGetConnectionType
import app.brisaria.android.common.analytics.providers.getReason
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl

import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.upload.BrisariaUploadManager
import com.brisaria.sdk.upload.BrisariaUploadManager.UploadCallback.State
import com.brisaria.sdk.upload.BrisariaUploadManager.UploadCallback.State.Cancelled
import com.brisaria.sdk.upload.BrisariaUploadManager.UploadCallback.State.Done
import com.brisaria.sdk.upload.BrisariaUploadManager.UploadCallback.State.Error
import com.brisaria.sdk.upload.BrisariaUploadManager.UploadCallback.State.Started

@StabilityInferred(parameters = 1)
object BrisariaSdkInitializer {

    /**
     * Retry delay in seconds handed to BrisariaSdk.Config: 30 * 60 = 1800 seconds, which is half
     * an hour.
     */
    private const val RETRY_DELAY_SECONDS = 30 * 60
    private const val TAG = "BrisariaSdkInitializer"

    /**
     * uploadWithManifest is handed over uncalled, so its result is decided wherever the SDK
     * invokes it, not here.
     */
    fun initSdk(
        application: Application,
        analytics: Analytics,
        uploadWithManifest: () -> Boolean
    ) {

        // Fetched once and captured by the callback below, which reads only its automaticUploads
        // value, once per started upload.
        val settingsController: SettingsControllerImpl = SettingsControllerImpl.getInstance()
        BrisariaSdk.initSdk(
            application,
            BrisariaSdk.Config(
                RETRY_DELAY_SECONDS,
                uploadWithManifest
            ),
            UiStringsImpl(application),
            object : BrisariaUploadManager.UploadCallback {
                override fun onUploadStarted(started: Started) {
                    // The setting's value at callback time picks the automatic or the manual start
                    // event, so a changed setting affects later uploads. Both branches log the
                    // same image count, connection type and byte count.
                    if (settingsController.automaticUploads.value) {
                        analytics.logUploadStartedAutomatically(
                            started.images,
                            application.analyticsGetConnectionType(),
                            started.bytes
                        )
                    } else {
                        analytics.logUploadStartedManually(
                            started.images,
                            application.analyticsGetConnectionType(),
                            started.bytes
                        )
                    }
                }

                // Each logged duration passes through toInt(), so analytics always gets an Int
                // whatever type the state carries.
                override fun onUploadFinished(finished: State) {
                    when (finished) {
                        is Done -> analytics.logUploadCompleted(
                            finished.images,
                            application.analyticsGetConnectionType(),
                            finished.durationInSeconds.toInt(),
                            finished.bytes
                        )

                        is Error -> {
                            // The error code is sent only when the status is
                            // UploadStatusFailed.Failed. Any other failed status logs null for it,
                            // and the reason comes from getReason().
                            val status = finished.failedStatus
                            analytics.logUploadFailed(
                                status.getReason(),
                                application.analyticsGetConnectionType(),
                                finished.durationInSeconds.toInt(),
                                finished.bytes,
                                if (status is UploadStatusFailed.Failed) status.errorCode else null
                            )
                        }

                        is Cancelled -> {
                            // A cancellation also writes a warning to the log. userCancelled picks
                            // USER_CANCELLED, and anything else picks SYSTEM_CANCELED.
                            BrisariaLogger.w(TAG, "Upload Cancelled")
                            analytics.logUploadCanceled(
                                if (finished.userCancelled) USER_CANCELLED else SYSTEM_CANCELED,
                                finished.images,
                                application.analyticsGetConnectionType(),
                                finished.durationInSeconds.toInt(),
                                finished.bytes
                            )
                        }
                    }
                }

                // Only the lost image count is forwarded, with no connection type or duration.
                override fun onVrsError(imagesLost: Int) {
                    analytics.logVrsFailure(imagesLost)
                }
            }
        )
    }
}
