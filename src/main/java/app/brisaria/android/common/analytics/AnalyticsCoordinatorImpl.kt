/*
 * Fans every analytics event and user property out to each provider in the list, in list order,
 * and keeps a running count of seconds spent on the camera screen, which thermal status events
 * carry. Screen views drive the camera timer: opening CAMERA records a start time in epoch
 * seconds, and leaving it folds the elapsed span into a banked total. Closing the app saves the
 * total to the default shared preferences. Opening the app either restores that total, when the
 * session manager keeps the same session id, or clears it when a new session begins.
 */
package app.brisaria.android.common.analytics

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.BatteryManager
import androidx.preference.PreferenceManager
import app.brisaria.android.common.analytics.Analytics.Companion.ConnectionType
import app.brisaria.android.common.analytics.Analytics.Companion.LoginError
import app.brisaria.android.common.analytics.Analytics.Companion.PowerType
import app.brisaria.android.common.analytics.Analytics.Companion.SignupError
import app.brisaria.android.common.analytics.Analytics.Companion.ThermalStatus
import app.brisaria.android.common.analytics.Analytics.Companion.UploadCancellationReason
import app.brisaria.android.common.analytics.Analytics.Companion.UploadError
import app.brisaria.android.common.analytics.ScreenName.CAMERA
import app.brisaria.android.common.analytics.providers.AnalyticsProvider
import app.brisaria.android.common.analytics.session.SessionManager
import app.brisaria.android.common.logger.BrisariaLogger

/**
 * Central analytics coordinator.
 *
 * Centralizes collection of information and sends it to the various providers.
 *
 * @property providers a list of providers to forward analytics event and user property record
 *   requests to.
 * @property sessionManager provides the current session identifier.
 */
class AnalyticsCoordinatorImpl(
    private val sessionManager: SessionManager,
    private val providers: List<AnalyticsProvider>,
    context: Context
) : AnalyticsCoordinator, Analytics {
    /**
     * Each forwarding method below calls the same method on every provider in list order; an empty
     * list makes it a no-op, and an exception from one provider stops the loop before later
     * providers are called.
     */
    override fun logAppOpen() {
        for (provider in providers) {
            provider.logAppOpen()
        }
    }

    override fun trackScreenView(activity: Activity, screenName: ScreenName) {
        // Updates currentScreen and the camera timer before any provider is called, so the screen
        // change is recorded even if a provider then throws.
        signalScreenOpened(screenName)

        BrisariaLogger.i(TAG, "Screen view: ${screenName.viewName}")
        for (provider in providers) {
            provider.trackScreenView(activity, screenName)
        }
    }

    override fun logTutorialBegin() {
        for (provider in providers) {
            provider.logTutorialBegin()
        }
    }

    override fun logTutorialCompleted() {
        for (provider in providers) {
            provider.logTutorialCompleted()
        }
    }

    override fun logSuccessfulLogin() {
        for (provider in providers) {
            provider.logSuccessfulLogin()
        }
    }

    override fun logLoginError(reason: LoginError, errorCode: Int?) {
        for (provider in providers) {
            provider.logLoginError(reason, errorCode)
        }
    }

    override fun logSuccessfulSignUp() {
        for (provider in providers) {
            provider.logSuccessfulSignUp()
        }
    }

    override fun logSignUpError(reason: SignupError, errorCode: Int?) {
        for (provider in providers) {
            provider.logSignUpError(reason, errorCode)
        }
    }

    override fun logContinueAsGuest() {
        for (provider in providers) {
            provider.logContinueAsGuest()
        }
    }

    override fun logAutoCaptureStart(status: ThermalStatus) {
        for (provider in providers) {
            provider.logAutoCaptureStart(status)
        }
    }

    override fun logManualCaptureTriggered() {
        for (provider in providers) {
            provider.logManualCaptureTriggered()
        }
    }

    override fun logThermalStatus(status: ThermalStatus) {
        // Calculate the total (previous and current session) time spent in camera screen in seconds
        val cameraStartTime = currentSessionsCameraStartTimeSeconds
        // Only a running camera visit counts. With the camera opened at 1000 s and this call at
        // 1030 s, the running span is 30; if the screen is not CAMERA or no start time is
        // recorded, it is 0.
        val currentSessionsCameraActiveTimeSeconds =
            if (currentScreen == CAMERA && cameraStartTime != START_TIME_NOT_SET) {
                val elapsedTimeSeconds = System.currentTimeMillis().toSeconds()
                elapsedTimeSeconds - cameraStartTime
            } else {
                // Camera was not active in the current session
                0
            }

        // Adds the banked time from closed visits and earlier sessions, so with 120 banked and 30
        // running, providers receive 150.
        val totalCameraActiveTimeSeconds =
            previousSessionsCameraTimeSeconds + currentSessionsCameraActiveTimeSeconds

        // Check if charging
        val powerType = if (batteryManager.isCharging) PowerType.CHARGING else PowerType.BATTERY

        // The computed values reach providers through internalThermalStatusLog, which can also be
        // called directly with caller-chosen values.
        internalThermalStatusLog(status, totalCameraActiveTimeSeconds, powerType)
    }

    override fun internalThermalStatusLog(
        status: ThermalStatus,
        cameraTimeSeconds: Int,
        powerType: PowerType
    ) {
        for (provider in providers) {
            provider.internalThermalStatusLog(status, cameraTimeSeconds, powerType)
        }
    }

    override fun logAutoCaptureEnd(
        images: Int,
        seconds: Int,
        distance: Float,
        status: ThermalStatus
    ) {
        for (provider in providers) {
            provider.logAutoCaptureEnd(images, seconds, distance, status)
        }
    }

    override fun logUploadStartedManually(
        images: Int,
        connectionType: ConnectionType,
        sizeInBytes: Long
    ) {
        for (provider in providers) {
            provider.logUploadStartedManually(images, connectionType, sizeInBytes)
        }
    }

    override fun logUploadStartedAutomatically(
        images: Int,
        connectionType: ConnectionType,
        sizeInBytes: Long
    ) {
        for (provider in providers) {
            provider.logUploadStartedAutomatically(images, connectionType, sizeInBytes)
        }
    }

    override fun logUploadCompleted(
        images: Int,
        connectionType: ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long
    ) {
        for (provider in providers) {
            provider.logUploadCompleted(images, connectionType, uploadTimeInSeconds, sizeInBytes)
        }
    }

    override fun logUploadFailed(
        reason: UploadError,
        connectionType: ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long,
        errorCode: Int?
    ) {
        for (provider in providers) {
            provider.logUploadFailed(
                reason,
                connectionType,
                uploadTimeInSeconds,
                sizeInBytes,
                errorCode
            )
        }
    }

    override fun logUploadCanceled(
        reason: UploadCancellationReason,
        images: Int,
        connectionType: ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long
    ) {
        for (provider in providers) {
            provider.logUploadCanceled(
                reason,
                images,
                connectionType,
                uploadTimeInSeconds,
                sizeInBytes
            )
        }
    }

    override fun logAreaSearch() {
        for (provider in providers) {
            provider.logAreaSearch()
        }
    }

    override fun logVrsFailure(lostImagesNumber: Int) {
        for (provider in providers) {
            provider.logVrsFailure(lostImagesNumber)
        }
    }

    /**
     * The set methods forward user property values unchanged; no validation or conversion happens
     * here.
     */
    override fun setAccountImagesProperty(images: Int) {
        for (provider in providers) {
            provider.setAccountImagesProperty(images)
        }
    }

    override fun setAccountKmsProperty(kms: Float) {
        for (provider in providers) {
            provider.setAccountKmsProperty(kms)
        }
    }

    override fun setAccountAge(accountCreationTimeMillis: Long) {
        for (provider in providers) {
            provider.setAccountAge(accountCreationTimeMillis)
        }
    }

    override fun setManualCaptureEnabledProperty(enabled: Boolean) {
        for (provider in providers) {
            provider.setManualCaptureEnabledProperty(enabled)
        }
    }

    override fun setAutomaticUploadEnabledProperty(enabled: Boolean) {
        for (provider in providers) {
            provider.setAutomaticUploadEnabledProperty(enabled)
        }
    }

    override fun setOrgMemberProperty(member: Boolean) {
        for (provider in providers) {
            provider.setOrgMemberProperty(member)
        }
    }

    override fun setRemainingStorageProperty(storageInGb: Int) {
        for (provider in providers) {
            provider.setRemainingStorageProperty(storageInGb)
        }
    }

    override fun setSdCardProperty(sdCardStorageEnabled: Boolean) {
        for (provider in providers) {
            provider.setSdCardProperty(sdCardStorageEnabled)
        }
    }

    /**
     * Decides whether banked camera time survives by comparing the session id before and after
     * onAppOpened, so the order of these three calls matters.
     */
    override fun appOpened() {
        val oldSessionId = sessionManager.getSessionId()
        sessionManager.onAppOpened()
        val newSessionId = sessionManager.getSessionId()

        // The same id means the session continues, so the total saved by appClosed is reloaded,
        // defaulting to 0 when nothing was saved; a new id discards it both in memory and in
        // preferences.
        if (oldSessionId == newSessionId) {
            // No new session has been started so we just restore the time the camera was active.
            previousSessionsCameraTimeSeconds =
                sharedPreferences.getInt(LAST_CAMERA_ACTIVE_SESSION_TIME_KEY, 0)
        } else {
            previousSessionsCameraTimeSeconds = 0

            // Clear the last session info from the shared prefs as it's no longer needed
            sharedPreferences.edit().remove(LAST_CAMERA_ACTIVE_SESSION_TIME_KEY).apply()
        }

        // Start to record camera time again in case that the user has our camera as a current
        // screen.
        if (currentSessionsCameraStartTimeSeconds != START_TIME_NOT_SET) {
            // Restarting at the current time leaves out the span while the app was closed, since
            // appClosed already saved time up to closing; this only happens when a camera visit
            // was in progress.
            currentSessionsCameraStartTimeSeconds = System.currentTimeMillis().toSeconds()
        }
    }

    /**
     * Saves the banked time plus any running camera span without ending the visit or clearing the
     * start time, so appOpened can resume timing the same visit.
     */
    override fun appClosed() {
        sessionManager.onAppClosed()

        val currentSessionsCameraStartTimeSeconds = currentSessionsCameraStartTimeSeconds
        val currentSecondsEpoch = System.currentTimeMillis().toSeconds()

        val currentSessionCameraTimeSeconds =
            if (currentSessionsCameraStartTimeSeconds != START_TIME_NOT_SET) {
                currentSecondsEpoch - currentSessionsCameraStartTimeSeconds
            } else {
                0 // Camera not active in this session
            }

        // Example: 120 banked and a camera visit started at 1000 s, closed at 1090 s, stores 210.
        // The in-memory total is left as is; appOpened later overwrites it from preferences or
        // resets it to 0.
        val totalCameraActiveTimeSeconds =
            previousSessionsCameraTimeSeconds + currentSessionCameraTimeSeconds
        sharedPreferences
            .edit()
            .putInt(LAST_CAMERA_ACTIVE_SESSION_TIME_KEY, totalCameraActiveTimeSeconds)
            .apply()
    }

    /**
     * Both are built in the constructor from the passed context, and a failed cast throws during
     * construction.
     */
    private val batteryManager: BatteryManager =
        context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Seconds of camera time from closed visits and, when the session continues, from before the
     * last app close.
     */
    private var previousSessionsCameraTimeSeconds: Int = 0
    /**
     * Epoch seconds when the current camera visit began, or START_TIME_NOT_SET when no visit is
     * running.
     */
    private var currentSessionsCameraStartTimeSeconds: Int = START_TIME_NOT_SET

    /**
     * Null until the first trackScreenView call; logThermalStatus counts running time only while
     * this is CAMERA.
     */
    private var currentScreen: ScreenName? = null

    /**
     * Keeps the camera timer in step with screen changes: closing the previous screen banks its
     * time before a new CAMERA visit restarts the clock.
     */
    private fun signalScreenOpened(screenName: ScreenName) {
        val previousScreen = currentScreen
        currentScreen = screenName

        // With no previous screen, nothing is closed. The camera timer starts whenever CAMERA
        // becomes the current screen, including the first screen after launch.
        if (previousScreen == currentScreen) {
            // Ignore duplicate screens as they can happen if same screen is opened and closed
            // multiple times without other screens being opened in between.
            return
        }

        // Close the previous screen and open the given screen.
        if (previousScreen != null) signalScreenClosed(previousScreen)
        // Only CAMERA starts a timer. Other screens leave the start time as signalScreenClosed
        // left it, which is START_TIME_NOT_SET after leaving the camera.
        if (screenName == CAMERA) {
            currentSessionsCameraStartTimeSeconds = System.currentTimeMillis().toSeconds()
        }
    }

    /**
     * Only CAMERA has bookkeeping. Leaving it moves the elapsed span into
     * previousSessionsCameraTimeSeconds and marks the timer stopped.
     */
    private fun signalScreenClosed(screenName: ScreenName) {
        when (screenName) {
            CAMERA -> {
                // Update camera open time if it has been opened in this or previous sessions.
                val currentCameraStartTimeSeconds = currentSessionsCameraStartTimeSeconds
                // Any recorded epoch second is greater than -1, so a stopped timer is skipped and
                // a visit is never added twice. Example: a start at 1000 and a close at 1045 add
                // 45.
                if (currentCameraStartTimeSeconds > START_TIME_NOT_SET) {
                    val currentTimeinSeconds = System.currentTimeMillis().toSeconds()
                    previousSessionsCameraTimeSeconds +=
                        currentTimeinSeconds - currentCameraStartTimeSeconds
                    currentSessionsCameraStartTimeSeconds = START_TIME_NOT_SET
                }
            }
            else -> {
                // We don't record events for other screens
            }
        }
    }

    companion object {
        private const val TAG = "AnalyticsProvidersCoordinator"
        /**
         * Marks a stopped camera timer, while real start times are non-negative epoch seconds.
         */
        private const val START_TIME_NOT_SET = -1
        /**
         * Preferences key holding the camera total that appClosed writes and appOpened reads or
         * removes.
         */
        private const val LAST_CAMERA_ACTIVE_SESSION_TIME_KEY =
            "MLY_ANALYTICS_LAST_CAMERA_ACTIVE_SESSION_TIME_KEY"

        /**
         * Integer division truncates, so 1999 ms becomes 1 s, and toInt keeps only the low 32 bits
         * of the result.
         */
        private fun Long.toSeconds(): Int = (this / 1000).toInt()
    }
}
