/*
 * Preference key strings kept in a companion object named Settings, so they are reached as
 * Constants.KEY_… or Constants.Settings.KEY_…; the class holds no state. Changing any string
 * changes the key it names, so values saved under the old string would not be found through it.
 */
package app.brisaria.android.common.constants

class Constants {
    companion object Settings {
        const val KEY_PREF_MANUAL_CAPTURE = "pref_key_manual_capture"
        const val KEY_DEV_ANALYTICS_ENABLED = "pref_analytics_enabled_key"
        /**
         * The string starts with "pre_", not "pref_" like most keys here, so match it only through
         * this constant.
         */
        const val KEY_PREF_STORAGE_LOCATION = "pre_key_storage_location"
        /**
         * The constant's name and its string differ: code uses KEY_FORCE_DIM_SCREEN, but the key
         * string says power saving mode.
         */
        const val KEY_FORCE_DIM_SCREEN = "pref_power_saving_mode"
        /**
         * Key strings are case-sensitive, and this one and the next contain upper-case "FOCUS".
         */
        const val KEY_PREF_IS_INFINITY_FOCUS_AVAILABLE = "pref_is_infinity_FOCUS_available"
        const val KEY_PREF_USE_INFINITY_FOCUS_WHILE_DRIVING = "pref_use_infinity_FOCUS_while_driving"
        const val KEY_SHORT_APP_RATER_DELAY = "pref_short_app_rater_delay"
        const val KEY_PREF_FEATURES_IN_DEVELOPMENT = "key_enable_mly_features_in_development"
        const val KEY_DEV_MULTIPLE_IMAGES = "pref_development_multiple_images"
        const val KEY_SHARED_STORAGE_ENABLED = "pref_shared_storage_enabled"
        const val KEY_PREF_IMAGES_PER_CAPTURE = "key_images_per_capture"
        const val KEY_PREF_CAPTURE_ANIMATE_SHUTTER = "key_animate_shutter_on_capture"
        const val KEY_PREF_UPLOAD_VRS = "key_upload_vrs_to_mly"
        const val KEY_PREF_SIMULATE_SEVERE_OVERHEAT = "key_simulate_severe_overheat_for_testing"
        const val KEY_ONBOARDING_SHOWED = "pref_mly_onboarding_showed"
        const val KEY_PREF_ACTIVE_ORGANIZATION_NAME = "pref_key_active_organization_name"
        const val KEY_PREF_ACTIVE_ORGANIZATION_ID = "pref_key_active_organization_id"
        const val KEY_PREF_ACTIVE_ORGANIZATION_TYPE = "pref_key_active_organization_type"
        const val KEY_PREF_CAMERA_ZOOM = "pref_camera_zoom"
        const val KEY_PREF_CURRENT_ORGANIZATIONS = "pref_current_organizations"
        const val KEY_PREF_HIDE_MAP_PREVIEW = "pref_hide_map_preview"
        const val KEY_PREF_AUTOMATIC_UPLOAD = "pref_automatic_upload"
        /**
         * By its name, this key holds a date in milliseconds, not a flag.
         */
        const val KEY_PREF_AUTOMATIC_UPLOAD_DIALOG_LAST_SHOWN_DATE_MILLIS =
            "pref_automatic_upload_dialog_shown_date_millis"
        const val KEY_CAMERA_FIRST_TIME_SCREEN_DIMMING =
            "pref_mly_key_camera_first_time_screen_dimming"
        const val KEY_PREF_UPLOAD_WIFI_ONLY = "pref_key_upload_wifi_only"
        const val KEY_PREF_USE_SD_CARD = "pref_use_sd_card"
        const val KEY_PREF_THEME = "pref_theme"
    }
}
