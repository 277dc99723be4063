package app.brisaria.android.common.analytics

/**
 * Contains the event names that is used in the analytics class
 */

enum class Event(var eventName: String) {
    /**
     * When the image explorer or map nav becomes visible to the user.
     */
    BROWSING_VIEW(eventName = "browsing_viewed_surface"),

    /**
     * Log's when the App shows the home screen.
     */
    APP_OPENED("app_opened"),

    /**
     * When the tut activity appears
     */
    TUTORIAL_BEGIN(eventName = "tutorial_begin"),

    /**
     * When they click done at the end
     */
    TUTORIAL_COMPLETE(eventName = "tutorial_complete"),

    /**
     * User logs in.
     */
    LOGIN(eventName = "login"),

    /**
     * The users login attempt has failed
     */
    LOGIN_ERROR(eventName = "login_error"),

    /**
     * New user sign up
     */
    SIGN_UP(eventName = "sign_up"),

    /**
     * The users signup attempt has failed
     */
    SIGN_UP_ERROR(eventName = "sign_up_error"),

    /**
     * The user has selected to continue as a guest
     */
    GUEST_CONTINUE(eventName = "guest_continue"),

    /**
     * Automatic recording starts
     */
    CAPTURE_AUTO_START(eventName = "capture_auto_start"),

    /**
     * Manual image capture
     */
    CAPTURE_MANUAL(eventName = "capture_manual"),

    /**
     * Automatic/recording started mode is stopped
     */
    CAPTURE_AUTO_STOP(eventName = "capture_auto_stop"),

    /**
     * Manual capture upload start presses (including adding to queue)
     */
    UPLOAD_MANUAL_START(eventName = "upload_manual_start"),

    /**
     * Automatic upload on enter of the queue screen
     */
    UPLOAD_AUTO_START(eventName = "upload_auto_start"),

    /**
     * Successful upload Batch
     */
    UPLOAD_COMPLETE(eventName = "upload_complete"),

    /**
     * Unsuccessful upload Batch
     */
    UPLOAD_FAILED(eventName = "upload_failed"),

    /**
     * upload cancel event
     */
    UPLOAD_CANCELLED(eventName = "upload_cancelled"),

    /**
     * When the thermal status changes
     */
    THERMAL_CHANGE(eventName = "thermal_change"),

    /**
     * Filtering and searching on the explore screen
     */
    SEARCH(eventName = "search"),

    /**
     * The user has failed on a background service to write a file, wether content or image
     */
    VRS_FAILURE(eventName = "vrs_failure");

    /**
     * Parameter keys sent with events. Analytics receives the string values, not the constant
     * names, so editing a value starts a new key rather than renaming the old one.
     */
    companion object {
        const val PARAM_CAMERA_MINUTES = "camera_minutes"
        const val PARAM_MINUTES = "minutes"
        const val PARAM_KM = "kms"
        /**
         * Mixed case, unlike the other keys. Keys match as exact strings, so "MBs" and "mbs" would
         * be two separate keys.
         */
        const val PARAM_MB = "MBs"
        const val PARAM_IMAGES = "images"
        const val PARAM_IMAGES_LOST = "images_lost"
        const val PARAM_THERMAL_STATE = "thermal_state"
        const val PARAM_CONNECTION = "connection"
        const val PARAM_POWER = "power"
        const val PARAM_REASON = "reason"
    }
}
