/*
 * Compile-time default values, mostly Boolean flags with two Int values, many sharing names with
 * keys in Constants.
 */
package app.brisaria.android.common.constants

object DefaultValues {

    const val FLASH_ANIMATION_DEFAULT = false
    const val ANALYTICS_ENABLED = true
    const val POWER_SAVE_ENABLED = true
    const val AUTOMATIC_UPLOADS_DEFAULT = false
    const val WIFI_ONLY_DEFAULT = true
    const val MANUAL_CAPTURE_ENABLED = false
    const val SHORT_DELAY_BEFORE_APP_RATER = false
    const val FEATURES_IN_DEVELOPMENT = false
    const val MULTI_IMAGE_CAPTURE = false
    /**
     * One image per capture, which agrees with multi-image capture being off by default.
     */
    const val IMAGES_PER_CAPTURE = 1
    const val MAX_TILT = 20
    const val SHARED_STORAGE_ENABLED = true
    const val SIMULATE_SEVERE_OVERHEAT = false
    const val IS_INFINITY_FOCUS_AVAILABLE = true
    const val HIDE_MAP_PREVIEW_ENABLED = false
    const val UPLOAD_VRS = false
    const val USE_SD_CARD_ENABLED = false
}
