/*
 * Screens reported through logViewBrowsed; each viewName string is sent as the "view" property.
 * Constant names and sent strings do not always match, for example BLOCKED_ADDRESSES sends
 * "settings_blocked_addresses", so only the string argument decides what the server receives.
 */
package app.brisaria.android.common.analytics

enum class ViewName(var viewName: String) {
    CAPTURE_ORG_SELECTION("capture_orgselection"),
    MAP_SEQUENCE("map_sequence"),
    MAP_SEQUENCE_FULLSCREEN("map_sequence_fullscreen"),
    ACCOUNT_LOGIN("account_login"),
    ACCOUNT_SIGNUP("account_signup"),
    SETTINGS_BASEMAP("settings_basemap"),
    UPLOAD_IMAGE_EDIT("upload_image_edit"),
    UPLOAD_SEQUENCE_DETAIL("upload_sequence_detail"),
    SETTINGS_OVERVIEW("settings_overview"),
    BLOCKED_ADDRESSES("settings_blocked_addresses"),
    ADD_BLOCKED_ADDRESS("settings_add_blocked_address"),
    DELETE_ACCOUNT("settings_delete_account"),
    FORGOT_PASSWORD("forgot_password"),
    MAP_OVERVIEW("map_overview"),
    CAPTURE_OVERVIEW("capture_overview"),
    UPLOAD_SEQUENCE_LIST("upload_sequence_list"),
    PROFILE_OVERVIEW("profile_overview")
}
