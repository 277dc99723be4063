package app.brisaria.android.common.analytics

/**
 * Enum class to use for analytics users properties related to the sat state of the user
 *
 * The propertyName is the name reported to analytics
 */
enum class UserProperty(val propertyName: String) {

    /**
     * Users number of overall contribution images, not just the application images
     */
    ACCOUNT_IMAGES(propertyName = "account_images"),

    /**
     * Users number of kms of their contribution, not just from the application
     */
    ACCOUNT_KMS(propertyName = "account_kms"),

    /**
     * Equivalent of account age in years
     */
    ACCOUNT_AGE(propertyName = "account_age"),

    /**
     * If manual capture is enabled in user settings
     */
    MANUAL_CAPTURE_ENABLED(propertyName = "manual_capture_enabled"),

    /**
     * If automatic upload is enabled in the user settings
     */
    AUTOMATIC_UPLOAD_ENABLED(propertyName = "automatic_upload_enabled"),

    /**
     * If the user is currently part of an organization
     */
    ORG_MEMBER(propertyName = "org_member"),

    /**
     * The users remaining free storage, GBs
     */
    REMAINING_STORAGE(propertyName = "remaining_storage"),

    /**
     * If the user has a SD card and has selected to user the SD card
     */
    USES_SD_STORAGE(propertyName = "uses_sd_storage")
}
