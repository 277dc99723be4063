/*
 * Groups that settings entries can be listed under, from general to internal.
 */
package app.brisaria.android.presentation.settings.compose

enum class SettingType {
    GENERAL,
    CAPTURE,
    BATTERY_SAVING,
    UPLOAD,
    ACCOUNT,
    SIGN_OUT,
    MISC,
    APP_INFO,
    INTERNAL
}
