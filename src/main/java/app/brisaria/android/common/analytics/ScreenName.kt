/*
 * Names each screen reported to analytics with the display string sent for it; viewName is a var,
 * and each enum entry is one shared instance, so reassigning an entry's name changes it everywhere
 * that entry is used.
 */
package app.brisaria.android.common.analytics

import androidx.annotation.Size

/**
 * The screen names reported to analytics.
 *
 * This maps to a user visible string of 1 to 36 characters
 */
enum class ScreenName(@Size(min = 1, max = 36) var viewName: String) {
    HOME(viewName = "Home"),
    CAMERA(viewName = "Camera"),
    EXPLORE(viewName = "Explore"),
    EXPLORE_SEARCH(viewName = "Explore Search"),
    PROFILE(viewName = "Profile"),
    EDIT_PROFILE(viewName = "Profile Edit"),
    LEADERBOARDS(viewName = "Leaderboards"),
    TO_UPLOAD_CAPTURES_LIST(viewName = "To Upload - Captures List"),
    TO_UPLOAD_IMAGE_GALLERY(viewName = "To Upload - Image Gallery"),
    IMAGE_DETAILS_UPLOADED(viewName = "Image Details - Uploaded"),
    IMAGE_DETAILS_NOT_UPLOADED(viewName = "Image Details - Not Uploaded"),
    SETTINGS(viewName = "Settings"),
    /**
     * Positional and named arguments set the same viewName.
     */
    MAP_STYLES("Map Styles"),
    BLOCKED_ADDRESS_LIST("Blocked Address List"),
    BLOCKED_ADDRESS_ADD("Blocked Address Add"),
    ORGANIZATION("Organization"),
    APP_THEME("App Theme"),
    REQUEST_ACCOUNT_INFO("Account Information"),
    DELETE_ACCOUNT_INTRO("Delete Account Intro"),
    DELETE_ACCOUNT_CONFIRM("Delete Account Confirm"),
    ONBOARDING1(viewName = "Onboarding 1"),
    ONBOARDING2(viewName = "Onboarding 2"),
    ONBOARDING3(viewName = "Onboarding 3"),

    WELCOME(viewName = "Welcome"),
    LOGIN(viewName = "Login"),
    SIGN_UP("Sign Up"),
    FORGOT_PASSWORD(viewName = "Forgot Password"),
    REPORT_IMAGE(viewName = "Report Image")
    ;
}
