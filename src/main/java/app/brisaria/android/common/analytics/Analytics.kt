/*
 * Declares the analytics events and user properties the app reports, with no implementation here.
 * Parameters are typed by enums in the companion, and each enum value carries an analyticsName
 * string, so callers pass a value and an implementation can send its name. The companion also
 * holds parameter-key constants that are internal to the module. Optional errorCode parameters
 * default to null, so calls without a numeric code can leave them out.
 */
package app.brisaria.android.common.analytics

import android.app.Activity

interface Analytics {

    fun logAppOpen()
    fun logTutorialBegin()
    fun logTutorialCompleted()
    fun logAutoCaptureStart(status: ThermalStatus)
    /**
     * Takes totals for one finished automatic capture; the signature fixes no unit for distance.
     */
    fun logAutoCaptureEnd(images: Int, seconds: Int, distance: Float, status: ThermalStatus)
    fun logManualCaptureTriggered()
    fun logSignUpError(reason: SignupError, errorCode: Int? = null)
    fun logSuccessfulSignUp()
    /**
     * Unlike logThermalStatus, this also takes the camera time in seconds and whether the device
     * is on battery or charging.
     */
    fun internalThermalStatusLog(status: ThermalStatus, cameraTimeSeconds: Int, powerType: PowerType)
    fun logThermalStatus(status: ThermalStatus)
    fun logContinueAsGuest()
    fun logLoginError(reason: LoginError, errorCode: Int? = null)
    fun logAreaSearch()
    /**
     * This is the only method that takes an Activity, which ties the screen name to the Activity
     * passed in.
     */
    fun trackScreenView(activity: Activity, screenName: ScreenName)
    fun logSuccessfulLogin()
    /**
     * Takes the account creation instant in milliseconds rather than an age, so any age
     * calculation is left to the implementation.
     */
    fun setAccountAge(accountCreationTimeMillis: Long)
    fun setOrgMemberProperty(member: Boolean)
    fun setAccountKmsProperty(kms: Float)
    fun setAccountImagesProperty(images: Int)
    fun setAutomaticUploadEnabledProperty(enabled: Boolean)
    fun setManualCaptureEnabledProperty(enabled: Boolean)
    fun setSdCardProperty(sdCardStorageEnabled: Boolean)
    /**
     * Storage is passed in whole gigabytes, so the caller decides how fractions are rounded or
     * dropped.
     */
    fun setRemainingStorageProperty(storageInGb: Int)
    fun logUploadCompleted(images: Int, connectionType: ConnectionType, uploadTimeInSeconds: Int, sizeInBytes: Long)
    /**
     * Shares the connection, time and size arguments with logUploadCompleted and logUploadFailed,
     * and adds a cancellation reason.
     */
    fun logUploadCanceled(reason: UploadCancellationReason, images: Int, connectionType: ConnectionType,
                          uploadTimeInSeconds: Int, sizeInBytes: Long)
    fun logVrsFailure(lostImagesNumber: Int)
    fun logUploadFailed(
        reason: UploadError,
        connectionType: ConnectionType,
        uploadTimeInSeconds: Int,
        sizeInBytes: Long,
        errorCode: Int? = null
    )
    /**
     * The started calls take the image count and size but no duration, unlike the completed,
     * canceled and failed calls.
     */
    fun logUploadStartedAutomatically(images: Int, connectionType: ConnectionType, sizeInBytes: Long)
    fun logUploadStartedManually(images: Int, connectionType: ConnectionType, sizeInBytes: Long)

    /**
     * The enums are nested in the companion object, so code outside this file reaches them through
     * it or by import.
     */
    companion object {

        // analytics parameters
        internal const val time = "time"
        internal const val mode = "mode"
        internal const val images = "images"
        internal const val own = "own"
        internal const val size = "size"
        internal const val sequences = "sequences"

        // Each analyticsName is the lower-case form of the constant name; for example, SEVERE
        // sends severe.
        enum class ThermalStatus(val analyticsName: String) {
            NONE("none"),
            LIGHT("light"),
            MODERATE("moderate"),
            SEVERE("severe"),
            CRITICAL("critical"),
            EMERGENCY("emergency"),
            SHUTDOWN("shutdown"),
            NOT_AVAILABLE("not_available")
        }

        enum class PowerType(val analyticsName: String) {
            BATTERY("battery"),
            CHARGING("charging")
        }

        enum class ConnectionType(val analyticsName: String) {
            WIFI("wifi"),
            MOBILE("mobile"),
            NONE("none")
        }

        // UNKNOWN is the exception to lower-casing: its analyticsName is unknown_server_error, not
        // unknown.
        enum class LoginError(val analyticsName: String) {
            INVALID_EMAIL("invalid_email"),
            UNRECOGNIZED_EMAIL("unrecognized_email"),
            UNCONFIRMED_EMAIL("unconfirmed_email"),
            WRONG_CREDENTIALS("wrong_credentials"),
            RATE_LIMITED("rate_limited"),
            PASSWORD_RESET_REQUIRED("password_reset_required"),
            EMPTY_RESPONSE("empty_response"),
            QUERY_TIMEOUT("query_timeout"),
            NETWORK_ERROR("network_error"),
            TIMEOUT("timeout"),
            INVALID_REQUEST("invalid_request"),
            CLIENT_EXCEPTION("client_exception"),
            UNKNOWN("unknown_server_error")
        }

        // Shares INVALID_EMAIL and the rate-limit, response, timeout, network, request, client and
        // unknown values with LoginError, with identical strings, so both report common failures
        // under the same names.
        enum class SignupError(val analyticsName: String) {
            INVALID_EMAIL("invalid_email"),
            EMAIL_TAKEN("email_taken"),
            USERNAME_TAKEN("username_taken"),
            INVALID_USERNAME("invalid_username"),
            PASSWORD_TOO_SHORT("password_too_short"),
            RATE_LIMITED("rate_limited"),
            EMPTY_RESPONSE("empty_response"),
            QUERY_TIMEOUT("query_timeout"),
            NETWORK_ERROR("network_error"),
            TIMEOUT("timeout"),
            INVALID_REQUEST("invalid_request"),
            CLIENT_EXCEPTION("client_exception"),
            UNKNOWN("unknown_server_error")
        }

        // The constant SYSTEM_CANCELED sends system_cancelled, so the sent string is spelled
        // differently from the constant's name.
        enum class UploadCancellationReason(val analyticsName: String) {
            USER_CANCELLED("user_cancelled"),
            SYSTEM_CANCELED("system_cancelled")
        }

        // Adds values specific to uploads, such as IO_ERROR and EXIF_ERROR, to the network and
        // request failures shared with the login errors.
        enum class UploadError(val analyticsName: String) {
            SERVER_UPLOAD_FAILED("server_upload_failed"),
            INVALID_FILE_HANDLE("invalid_file_handle"),
            QUERY_TIMEOUT("query_timeout"),
            RATE_LIMITED("rate_limited"),
            NETWORK_ERROR("network_error"),
            TIMEOUT("timeout"),
            INVALID_REQUEST("invalid_request"),
            IO_ERROR("io_error"),
            EXIF_ERROR("exif_error"),
            CLIENT_EXCEPTION("client_exception"),
            VRS_FAILURE("vrs_failure"),
            UNKNOWN("unknown_server_error")
        }
    }
}
