/*
 * Implements Analytics with every event and user-property method as an empty body, so all
 * arguments are discarded and no provider is reached. The only side effect is one info log line
 * written when an instance is constructed. Because it holds no state, any number of instances
 * behave the same.
 */
package app.brisaria.android.common.analytics

import android.app.Activity
import app.brisaria.android.common.logger.BrisariaLogger

class DevNullAnalytics : Analytics {

    /**
     * The construction message is the only trace this object leaves, showing in logs that later
     * analytics calls go nowhere.
     */
    init {
        BrisariaLogger.i(TAG, "Empty analytics initialized")
    }

    override fun logAppOpen() {}

    override fun trackScreenView(activity: Activity, screenName: ScreenName) {}

    override fun logTutorialBegin() {}

    override fun logTutorialCompleted() {}

    override fun logSuccessfulLogin() {}

    override fun logLoginError(reason: Analytics.Companion.LoginError, errorCode: Int?) {}

    override fun logSuccessfulSignUp() {}

    override fun logSignUpError(reason: Analytics.Companion.SignupError, errorCode: Int?) {}

    override fun logContinueAsGuest() {}

    override fun logAutoCaptureStart(status: Analytics.Companion.ThermalStatus) {}

    override fun logManualCaptureTriggered() {}

    override fun logThermalStatus(status: Analytics.Companion.ThermalStatus) {}

    /**
     * Even the internal thermal log, with camera time and power type, records nothing.
     */
    override fun internalThermalStatusLog(
            status: Analytics.Companion.ThermalStatus,
            cameraTimeSeconds: Int,
            powerType: Analytics.Companion.PowerType,
    ) {}

    override fun logAutoCaptureEnd(
            images: Int,
            seconds: Int,
            distance: Float,
            status: Analytics.Companion.ThermalStatus,
    ) {}

    override fun logUploadStartedManually(
            images: Int,
            connectionType: Analytics.Companion.ConnectionType,
            sizeInBytes: Long,
    ) {}

    override fun logUploadStartedAutomatically(
            images: Int,
            connectionType: Analytics.Companion.ConnectionType,
            sizeInBytes: Long,
    ) {}

    /**
     * Upload lifecycle events, including failure error codes and cancellation reasons, are dropped
     * just like the rest.
     */
    override fun logUploadCompleted(
            images: Int,
            connectionType: Analytics.Companion.ConnectionType,
            uploadTimeInSeconds: Int,
            sizeInBytes: Long,
    ) {}

    override fun logUploadFailed(
            reason: Analytics.Companion.UploadError,
            connectionType: Analytics.Companion.ConnectionType,
            uploadTimeInSeconds: Int,
            sizeInBytes: Long,
            errorCode: Int?,
    ) {}

    override fun logUploadCanceled(
            reason: Analytics.Companion.UploadCancellationReason,
            images: Int,
            connectionType: Analytics.Companion.ConnectionType,
            uploadTimeInSeconds: Int,
            sizeInBytes: Long,
    ) {}

    override fun logAreaSearch() {}

    override fun logVrsFailure(lostImagesNumber: Int) {}

    /**
     * The property setters are no-ops as well, so no account or device attributes are attached to
     * any later event through this object.
     */
    override fun setAccountImagesProperty(images: Int) {}

    override fun setAccountKmsProperty(kms: Float) {}

    override fun setAccountAge(accountCreationTimeMillis: Long) {}

    override fun setManualCaptureEnabledProperty(enabled: Boolean) {}

    override fun setAutomaticUploadEnabledProperty(enabled: Boolean) {}

    override fun setOrgMemberProperty(member: Boolean) {}

    override fun setRemainingStorageProperty(storageInGb: Int) {}

    override fun setSdCardProperty(sdCardStorageEnabled: Boolean) {}

    companion object {
        /**
         * The log tag is EmptyAnalytics rather than the class name, so log filters must search for
         * that string.
         */
        private const val TAG = "EmptyAnalytics"
    }
}
