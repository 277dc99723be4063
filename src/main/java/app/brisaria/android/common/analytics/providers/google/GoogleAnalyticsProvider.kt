/*
 * Forwards the app's analytics calls to Firebase Analytics. Each AnalyticsProvider callback
 * becomes either a logged event with a parameter bundle or a string user property. Counts,
 * durations, distances and sizes go through shared rounding helpers before logging, so Firebase
 * receives bucketed values rather than exact ones. When a login, sign-up or upload error reason is
 * UNKNOWN, its error code is appended to the reason. The only state is the injected
 * FirebaseAnalytics instance, so the methods need no particular call order.
 */
package app.brisaria.android.common.analytics.providers.google

import android.app.Activity
import androidx.core.os.bundleOf
import app.brisaria.android.common.analytics.Analytics
import app.brisaria.android.common.analytics.Event
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.common.analytics.UserProperty
import app.brisaria.android.common.analytics.providers.AnalyticsProvider
import app.brisaria.android.common.analytics.providers.analyticsRoundSecondsToMinutes
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestFive
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestHundred
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestKm
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestPowerOfTwo
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestTen
import app.brisaria.android.common.analytics.providers.bytesToMb
import app.brisaria.android.common.analytics.providers.yearsBetweenDatesRounded
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Implements AnalyticsProvider on top of a FirebaseAnalytics instance passed in by the caller; the
 * class creates none of its own.
 */
class GoogleAnalyticsProvider(private val firebaseAnalytics: FirebaseAnalytics):
    AnalyticsProvider {

    override fun logAppOpen() {
        // A null bundle logs the event with no custom parameters.
        return firebaseAnalytics.logEvent(Event.APP_OPENED.eventName, null)
    }

    override fun trackScreenView(activity: Activity, screenName: ScreenName) {
        // The view name is passed as both the screen name and the screen class override, so both
        // fields in Firebase carry the same string.
        firebaseAnalytics.setCurrentScreen(activity, screenName.viewName, screenName.viewName)
    }

    override fun logTutorialBegin() {
        // Literal names here and in the login, sign-up and search methods match Firebase's
        // predefined event names rather than the app's Event enum.
        return firebaseAnalytics.logEvent("tutorial_begin", null)
    }

    override fun logTutorialCompleted() {
        return firebaseAnalytics.logEvent("tutorial_complete", null)
    }

    override fun logSuccessfulLogin() {
        return firebaseAnalytics.logEvent("login", null)
    }

    override fun logLoginError(reason: Analytics.Companion.LoginError, errorCode: Int?) {
        // The error code is kept only for UNKNOWN, so unexplained failures stay apart in reports;
        // with errorCode 401 the value is the reason's analyticsName followed by "_[401]", and a
        // null code renders as "_[null]" through the string template.
        val reasonValue = if (reason == Analytics.Companion.LoginError.UNKNOWN)
            "${reason.analyticsName}_[$errorCode]" else reason.analyticsName

        return firebaseAnalytics.logEvent(Event.LOGIN_ERROR.eventName, bundleOf(
            "reason" to reasonValue
        ))
    }

    override fun logSuccessfulSignUp() {
        return firebaseAnalytics.logEvent("sign_up", null)
    }

    override fun logSignUpError(reason: Analytics.Companion.SignupError, errorCode: Int?) {
        // Uses the same UNKNOWN-plus-error-code rule as logLoginError.
        val reasonValue = if (reason == Analytics.Companion.SignupError.UNKNOWN)
            "${reason.analyticsName}_[$errorCode]" else reason.analyticsName

        return firebaseAnalytics.logEvent(Event.SIGN_UP_ERROR.eventName, bundleOf(
            "reason" to reasonValue
        ))
    }

    override fun logContinueAsGuest() {
        return firebaseAnalytics.logEvent(Event.GUEST_CONTINUE.eventName, null)
    }

    override fun logAutoCaptureStart(status: Analytics.Companion.ThermalStatus) {
        // Records the thermal state at the moment auto capture starts.
        return firebaseAnalytics.logEvent(Event.CAPTURE_AUTO_START.eventName, bundleOf(
            "thermal_state" to status.analyticsName
        ))
    }

    override fun logManualCaptureTriggered() {
        return firebaseAnalytics.logEvent(Event.CAPTURE_MANUAL.eventName, null)
    }

    /**
     * Logs nothing; in this class, THERMAL_CHANGE events are sent only from
     * internalThermalStatusLog.
     */
    override fun logThermalStatus(status: Analytics.Companion.ThermalStatus) {
    }

    override fun internalThermalStatusLog(
        status: Analytics.Companion.ThermalStatus,
        cameraTimeSeconds: Int,
        powerType: Analytics.Companion.PowerType,
    ) {
        // Camera time arrives in seconds and is converted to minutes by the shared helper, then
        // stored as a string.
        return firebaseAnalytics.logEvent(Event.THERMAL_CHANGE.eventName, bundleOf(
            "thermal_state" to status.analyticsName,
            "camera_minutes" to analyticsRoundSecondsToMinutes(cameraTimeSeconds).toString(),
            "power" to powerType.analyticsName
        ))
    }

    override fun logAutoCaptureEnd(
        images: Int,
        seconds: Int,
        distance: Float,
        status: Analytics.Companion.ThermalStatus
    ) {
        // Most numeric parameters are converted to strings, but "kms" goes into the bundle as the
        // helper returns it.
        return firebaseAnalytics.logEvent(Event.CAPTURE_AUTO_STOP.eventName, bundleOf(
            "images" to analyticsRoundToNearestTen(images).toString(),
            "minutes" to analyticsRoundSecondsToMinutes(seconds).toString(),
            "kms" to analyticsRoundToNearestKm(distance),
            "thermal_state" to status.analyticsName
        ))
    }

    override fun logUploadStartedManually(
        images: Int,
        connectionType: Analytics.Companion.ConnectionType,
        sizeInBytes: Long
    ) {
        // The size is converted from bytes to megabytes first, and that MB figure is then rounded
        // to the nearest hundred.
        return firebaseAnalytics.logEvent(Event.UPLOAD_MANUAL_START.eventName, bundleOf(
            "images" to analyticsRoundToNearestTen(images).toString(),
            "connection" to connectionType.analyticsName,
            "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString()
        ))
    }

    override fun logUploadStartedAutomatically(
        images: Int,
        connectionType: Analytics.Companion.ConnectionType,
        sizeInBytes: Long
    ) {
        // Uses the same parameter set and rounding as the manual upload start event; only the
        // event name differs.
        return firebaseAnalytics.logEvent(Event.UPLOAD_AUTO_START.eventName, bundleOf(
            "images" to analyticsRoundToNearestTen(images).toString(),
            "connection" to connectionType.analyticsName,
            "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString()
        ))
    }

    override fun logUploadCompleted(
        images: Int,
        connectionType: Analytics.Companion.ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long
    ) {
        // The duration is rounded twice: seconds become minutes, and those minutes are then
        // rounded to the nearest five.
        return firebaseAnalytics.logEvent(Event.UPLOAD_COMPLETE.eventName, bundleOf(
            "images" to analyticsRoundToNearestTen(images).toString(),
            "connection" to connectionType.analyticsName,
            "minutes" to analyticsRoundToNearestFive(analyticsRoundSecondsToMinutes(uploadTimeInSeconds)).toString(),
            "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString(),
        ))
    }

    override fun logUploadFailed(
        reason: Analytics.Companion.UploadError,
        connectionType: Analytics.Companion.ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long,
        errorCode: Int?
    ) {
        // Applies the same UNKNOWN-plus-error-code rule as the login and sign-up errors.
        val reasonValue = if (reason == Analytics.Companion.UploadError.UNKNOWN)
            "${reason.analyticsName}_[$errorCode]" else reason.analyticsName

        // Unlike the completed and cancelled events, this one carries no image count.
        return firebaseAnalytics.logEvent(Event.UPLOAD_FAILED.eventName, bundleOf(
            "reason" to reasonValue,
            "connection" to connectionType.analyticsName,
            "minutes" to analyticsRoundToNearestFive(analyticsRoundSecondsToMinutes(uploadTimeInSeconds)).toString(),
            "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString(),
        ))
    }

    override fun logUploadCanceled(
        reason: Analytics.Companion.UploadCancellationReason,
        images: Int,
        connectionType: Analytics.Companion.ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long
    ) {
        // Cancellation reasons are logged as their analyticsName alone, without any error-code
        // suffix.
        return firebaseAnalytics.logEvent(Event.UPLOAD_CANCELLED.eventName, bundleOf(
            "reason" to reason.analyticsName,
            "images" to analyticsRoundToNearestTen(images).toString(),
            "connection" to connectionType.analyticsName,
            "minutes" to analyticsRoundToNearestFive(analyticsRoundSecondsToMinutes(uploadTimeInSeconds)).toString(),
            "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString(),
        ))
    }

    override fun logAreaSearch() {
        return firebaseAnalytics.logEvent("search", null)
    }

    override fun logVrsFailure(lostImagesNumber: Int) {
        // The lost-image count is bucketed to tens, like the other image counts.
        return firebaseAnalytics.logEvent(Event.VRS_FAILURE.eventName, bundleOf(
            "images_lost" to analyticsRoundToNearestTen(lostImagesNumber).toString()
        ))
    }

    override fun setAccountImagesProperty(images: Int) {
        // User property values are strings, so each rounded number is converted with toString.
        return firebaseAnalytics.setUserProperty(
            UserProperty.ACCOUNT_IMAGES.propertyName,
            analyticsRoundToNearestPowerOfTwo(images).toString())
    }

    override fun setAccountKmsProperty(kms: Float) {
        // toInt truncates toward zero before rounding, so 7.9 km is treated as 7.
        return firebaseAnalytics.setUserProperty(
            UserProperty.ACCOUNT_KMS.propertyName,
            analyticsRoundToNearestPowerOfTwo(kms.toInt()).toString())
    }

    override fun setAccountAge(accountCreationTimeMillis: Long) {
        // The current time is passed first and the creation time second; that is the argument
        // order the helper receives.
        firebaseAnalytics.setUserProperty(
            UserProperty.ACCOUNT_AGE.propertyName,
            yearsBetweenDatesRounded(System.currentTimeMillis(), accountCreationTimeMillis).toString())
    }

    override fun setManualCaptureEnabledProperty(enabled: Boolean) {
        // Booleans are stored as "true" or "false".
        return firebaseAnalytics.setUserProperty(
            UserProperty.MANUAL_CAPTURE_ENABLED.propertyName, enabled.toString())
    }

    override fun setAutomaticUploadEnabledProperty(enabled: Boolean) {
        return firebaseAnalytics.setUserProperty(
            UserProperty.AUTOMATIC_UPLOAD_ENABLED.propertyName, enabled.toString())

    }

    override fun setOrgMemberProperty(member: Boolean) {
        return firebaseAnalytics.setUserProperty(
            UserProperty.ORG_MEMBER.propertyName, member.toString())
    }

    override fun setRemainingStorageProperty(storageInGb: Int) {
        // Remaining storage in gigabytes is bucketed to the nearest five before it is stored.
        return firebaseAnalytics.setUserProperty(
            UserProperty.REMAINING_STORAGE.propertyName,
            analyticsRoundToNearestFive(storageInGb).toString())

    }

    override fun setSdCardProperty(sdCardStorageEnabled: Boolean) {
        // Records whether SD-card storage is enabled, as "true" or "false".
        firebaseAnalytics.setUserProperty(
            UserProperty.USES_SD_STORAGE.propertyName, sdCardStorageEnabled.toString())
    }

}
