/*
 * Keys for arguments and parameters passed through account and login flows, plus a Google client
 * ID string.
 */
package app.brisaria.android.common.constants

object Authentication {
    const val ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT"

    const val PARAM_USERNAME = "PARAM_USERNAME"
    const val PARAM_EMAIL = "PARAM_EMAIL"
    const val PARAM_JWT_TOKEN = "PARAM_JWT_TOKEN"
    const val PARAM_UPLOAD_TOKEN = "PARAM_UPLOAD_TOKEN"
    const val PARAM_USER_UUID = "PARAM_USER_UUID"
    /**
     * This string has no PARAM_ prefix, unlike the other parameter keys above, so always refer to
     * it through this constant.
     */
    const val PARAM_USER_PASS = "USER_PASS"

    const val ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE"
    const val ARG_ACCOUNT_NAME = "ACCOUNT_NAME"
    const val ARG_AUTH_TYPE = "AUTH_TYPE"
    const val LOGIN_MODE = "login_mode"

    const val GOOGLE_CLIENT_SERVER_ID =
        "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
}
