/*
 * Turns each analytics callback into a named event with a flat map of string properties and hands
 * it to sendEvent. sendEvent appends the app version, wraps everything in a JSON payload and
 * passes it to NetworkRequestsHandler for delivery. Counts, durations, distances and byte sizes go
 * through the shared rounding helpers before they become strings. Error reasons carry the numeric
 * error code only for their UNKNOWN value. Thermal status logging and every account property
 * setter are empty here, so only event-style calls produce network traffic.
 */
package app.brisaria.android.common.analytics.providers.meta

import android.app.Activity
import app.brisaria.android.common.analytics.Analytics
import app.brisaria.android.common.analytics.Event
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.common.analytics.providers.AnalyticsProvider
import app.brisaria.android.common.analytics.providers.analyticsRoundSecondsToMinutes
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestFive
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestHundred
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestKm
import app.brisaria.android.common.analytics.providers.analyticsRoundToNearestTen
import app.brisaria.android.common.analytics.providers.bytesToMb
import app.brisaria.android.common.android.view.brisariaAppVersion
import app.brisaria.android.common.logger.BrisariaLogger
import com.google.gson.JsonObject
import java.util.HashMap

/**
 * Holds no mutable state: appVersion is read once per instance and each method builds its own
 * property map, so the methods can be called in any order and more than once.
 */
class MetaAnalyticsProvider : AnalyticsProvider {

    init {
        // Runs before appVersion is assigned, because Kotlin runs init blocks and property
        // initializers in declaration order, so nothing in this block may read appVersion.
        BrisariaLogger.i(TAG, "Brisaria analytics initialized")
    }

    /**
     * Captured once when the provider is created and attached to every event by sendEvent under
     * the version key.
     */
    private val appVersion = brisariaAppVersion

    override fun logAppOpen() {
        sendEvent(Event.APP_OPENED.eventName)
    }

    override fun trackScreenView(activity: Activity, screenName: ScreenName) {
        // The activity argument is not used; only the screen's viewName is sent, under the view
        // key.
        sendEvent(Event.BROWSING_VIEW.eventName, mapOf(view to screenName.viewName))
    }

    override fun logTutorialBegin() {
        sendEvent(Event.TUTORIAL_BEGIN.eventName)
    }

    override fun logTutorialCompleted() {
        sendEvent(Event.TUTORIAL_COMPLETE.eventName)
    }

    override fun logSuccessfulLogin() {
        sendEvent(Event.LOGIN.eventName)
    }

    override fun logLoginError(reason: Analytics.Companion.LoginError, errorCode: Int?) {
        sendEvent(
            Event.LOGIN_ERROR.eventName,
            mapOf(
                "reason" to if (reason == Analytics.Companion.LoginError.UNKNOWN) {
                    // Only the UNKNOWN reason gets the code appended: errorCode 503 gives
                    // analyticsName followed by _[503], and a null errorCode yields the literal
                    // text _[null] through string templating.
                    reason.analyticsName + "_[$errorCode]"
                } else reason.analyticsName
            )
        )
    }

    override fun logSuccessfulSignUp() {
        sendEvent(Event.SIGN_UP.eventName)
    }

    override fun logSignUpError(reason: Analytics.Companion.SignupError, errorCode: Int?) {
        sendEvent(
            Event.SIGN_UP_ERROR.eventName,
            mapOf(
                "reason" to if (reason == Analytics.Companion.SignupError.UNKNOWN) {
                    // Same pattern as logLoginError: the code is appended only for UNKNOWN, so
                    // every other sign-up reason is sent as its plain analyticsName.
                    reason.analyticsName + "_[$errorCode]"
                } else reason.analyticsName
            )
        )
    }

    override fun logContinueAsGuest() {
        sendEvent(Event.GUEST_CONTINUE.eventName)
    }

    override fun logAutoCaptureStart(status: Analytics.Companion.ThermalStatus) {
        sendEvent(
            Event.CAPTURE_AUTO_START.eventName,
            mapOf("thermal_state" to status.analyticsName)
        )
    }

    override fun logManualCaptureTriggered() {
        sendEvent(Event.CAPTURE_MANUAL.eventName)
    }

    override fun logThermalStatus(status: Analytics.Companion.ThermalStatus) {
        // Not tracked by this provider
    }

    override fun internalThermalStatusLog(
        status: Analytics.Companion.ThermalStatus,
        cameraTimeSeconds: Int,
        powerType: Analytics.Companion.PowerType
    ) {
        // Sends a THERMAL_CHANGE event with camera time converted to minutes plus the power
        // source, while logThermalStatus above sends nothing.
        sendEvent(
            Event.THERMAL_CHANGE.eventName,
            mapOf(
                "thermal_state" to status.analyticsName,
                "camera_minutes" to analyticsRoundSecondsToMinutes(
                    cameraTimeSeconds
                ).toString(),
                "power" to powerType.analyticsName
            )
        )
    }

    override fun logAutoCaptureEnd(
        images: Int,
        seconds: Int,
        distance: Float,
        status: Analytics.Companion.ThermalStatus
    ) {
        // Images, seconds and distance all pass through the rounding helpers; kms has no toString
        // because the Map<String, String> parameter of sendEvent makes analyticsRoundToNearestKm's
        // result a String already.
        sendEvent(
            Event.CAPTURE_AUTO_STOP.eventName,
            mapOf(
                "images" to analyticsRoundToNearestTen(images).toString(),
                "minutes" to analyticsRoundSecondsToMinutes(
                    seconds
                ).toString(),
                "kms" to analyticsRoundToNearestKm(distance),
                "thermal_state" to status.analyticsName
            )
        )
    }

    override fun logUploadStartedManually(
        images: Int,
        connectionType: Analytics.Companion.ConnectionType,
        sizeInBytes: Long
    ) {
        // Manual and automatic upload starts send the same three properties and differ only in
        // event name; byte counts are converted to megabytes by bytesToMb and then rounded before
        // being stringified.
        sendEvent(
            Event.UPLOAD_MANUAL_START.eventName,
            mapOf(
                "images" to analyticsRoundToNearestTen(images).toString(),
                "connection" to connectionType.analyticsName,
                "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString()
            )
        )
    }

    override fun logUploadStartedAutomatically(
        images: Int,
        connectionType: Analytics.Companion.ConnectionType,
        sizeInBytes: Long
    ) {
        sendEvent(
            Event.UPLOAD_AUTO_START.eventName,
            mapOf(
                "images" to analyticsRoundToNearestTen(images).toString(),
                "connection" to connectionType.analyticsName,
                "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString()
            )
        )
    }

    override fun logUploadCompleted(
        images: Int,
        connectionType: Analytics.Companion.ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long
    ) {
        val size = analyticsRoundToNearestHundred(bytesToMb(sizeInBytes))
        // Two helpers run in order: the seconds are first turned into minutes, and that minute
        // value is then passed to analyticsRoundToNearestFive.
        val time = analyticsRoundToNearestFive(analyticsRoundSecondsToMinutes(uploadTimeInSeconds))
        sendEvent(
            Event.UPLOAD_COMPLETE.eventName,
            mapOf(
                "images" to analyticsRoundToNearestTen(images).toString(),
                "connection" to connectionType.analyticsName,
                "minutes" to time.toString(),
                "MBs" to size.toString()
            )
        )
    }

    override fun logUploadFailed(
        reason: Analytics.Companion.UploadError,
        connectionType: Analytics.Companion.ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long,
        errorCode: Int?
    ) {
        sendEvent(
            Event.UPLOAD_FAILED.eventName,
            mapOf(
                "reason" to if (reason == Analytics.Companion.UploadError.UNKNOWN) {
                    // The error code is appended only for UNKNOWN, as in the login and sign-up
                    // handlers; time and size use the same two-stage rounding as
                    // logUploadCompleted.
                    reason.analyticsName + "_[$errorCode]"
                } else reason.analyticsName,
                "connection" to connectionType.analyticsName,
                "minutes" to analyticsRoundToNearestFive(
                    analyticsRoundSecondsToMinutes(uploadTimeInSeconds)
                ).toString(),
                "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString()
            )
        )
    }

    override fun logUploadCanceled(
        reason: Analytics.Companion.UploadCancellationReason,
        images: Int,
        connectionType: Analytics.Companion.ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long
    ) {
        // The cancellation reason is sent as its analyticsName with no error code, since this
        // method receives none.
        sendEvent(
            Event.UPLOAD_CANCELLED.eventName,
            mapOf(
                "reason" to reason.analyticsName,
                "images" to analyticsRoundToNearestTen(images).toString(),
                "connection" to connectionType.analyticsName,
                "minutes" to analyticsRoundToNearestFive(
                    analyticsRoundSecondsToMinutes(uploadTimeInSeconds)
                ).toString(),
                "MBs" to analyticsRoundToNearestHundred(bytesToMb(sizeInBytes)).toString()
            )
        )
    }

    override fun logAreaSearch() {
        sendEvent(Event.SEARCH.eventName)
    }

    override fun logVrsFailure(lostImagesNumber: Int) {
        // The lost image count goes through the same rounding as the capture and upload image
        // counts.
        sendEvent(
            Event.VRS_FAILURE.eventName,
            mapOf(
                "images_lost" to analyticsRoundToNearestTen(lostImagesNumber).toString()
            )
        )
    }

    /**
     * This setter and the ones below forward nothing, so account properties set through the
     * AnalyticsProvider interface have no effect for this provider.
     */
    override fun setAccountImagesProperty(images: Int) {
        // Not tracked by this provider
    }

    override fun setAccountKmsProperty(kms: Float) {
        // Not tracked by this provider
    }

    override fun setAccountAge(accountCreationTimeMillis: Long) {
        // Not tracked by this provider
    }

    override fun setManualCaptureEnabledProperty(enabled: Boolean) {
        // Not tracked by this provider
    }

    override fun setAutomaticUploadEnabledProperty(enabled: Boolean) {
        // Not tracked by this provider
    }

    override fun setOrgMemberProperty(member: Boolean) {
        // Not tracked by this provider
    }

    override fun setRemainingStorageProperty(storageInGb: Int) {
        // Not tracked by this provider
    }

    override fun setSdCardProperty(sdCardStorageEnabled: Boolean) {
        // Not tracked by this provider
    }

    /**
     * Copies each entry as a JSON string property; keys are already unique because they come from
     * a Map, and an empty map gives an empty JSON object.
     */
    private fun getPropertiesPayload(prop: Map<String, String>): JsonObject {
        val propertiesVal = JsonObject()
        prop.forEach { property ->
            propertiesVal.addProperty(property.key, property.value)
        }
        return propertiesVal
    }

    /**
     * When authToken is left null, NetworkRequestsHandler reads the current access token itself at
     * send time.
     */
    private fun sendEvent(
        actionType: String,
        prop: Map<String, String> = HashMap(),
        authToken: String? = null
    ) {
        BrisariaLogger.v(TAG, "Event $actionType")
        // Add app version
        val versionedProperties = HashMap<String, String>(prop)
        // The caller's map is copied first so it is never changed; the version entry is written
        // last, so a caller key named version would be replaced.
        versionedProperties[version] = appVersion

        // generate the payload
        val payload = JsonObject()
        payload.addProperty(action_type, actionType)
        // The properties object is serialized and stored as a string value, so the payload has the
        // form {"action_type":"...","properties":"{\"view\":\"...\",\"version\":\"...\"}"} rather
        // than a nested object.
        payload.addProperty(properties, getPropertiesPayload(versionedProperties).toString())

        // send the request
        if (authToken == null) {
            // Returns at once; delivery runs on a background coroutine and its outcome is not
            // reported back here.
            NetworkRequestsHandler.sendEvent(payload)
        } else {
            NetworkRequestsHandler.sendEvent(payload, authToken)
        }
    }

    /**
     * Besides the log tag, these constants are the JSON and property keys used in event payloads.
     */
    companion object {
        private const val TAG = "AnalyticsImpl"
        private const val action = "action"
        private const val view = "view"
        private const val version = "version"
        private const val action_type = "action_type"
        private const val properties = "properties"
    }
}
