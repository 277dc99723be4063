/*
 * Names each individual settings entry: notifications, capture and storage options, uploads,
 * account actions, help and legal pages, app info, and internal test switches. The suppression
 * only silences IDE inspections.
 */
package app.brisaria.android.presentation.settings.compose

@Suppress("NonAsciiCharacters", "SpellCheckingInspection")
enum class Setting {
    NOTIFICATIONS,
    ANALYTICS,
    BLOCKED_ADDRESSES,
    MAP_PREVIEW,
    FLASH_ON_CAPTURE,
    USE_INFINITY_FOCUS_WHILE_DRIVING,
    MANUAL_CAPTURE,
    SD_CARD,
    SHARED_STORAGE,
    DIM_SCREEN,
    UPLOAD_ON_WIFI_ONLY,
    AUTOMATIC_UPLOADS,
    ORGANIZATIONS,
    HELP,
    FORUM,
    TERMS,
    PRIVACY,
    DELETE_ACCOUNT,
    REQUEST_ACCOUNT_INFO,
    CHANGE_PASSWORD,
    SIGN_OUT,
    APP_INFO,
    APP_THEME,
    UPLOAD_VRS,
    IMAGES_PER_CAPTURE,
    SIMULATE_SEVERE_OVERHEAT,
    FEATURES_IN_DEVELOPMENT
}
