package app.brisaria.android.presentation.common.deeplinks

/**
 * Values of the ACTION parameter in deeplinks
 */
enum class AppActions(val actionKey: String) {
    /**
     * deeplink action for updating the email
     */
    @Suppress("EnumUnused")
    UPDATE_EMAIL("update_email"),

    /**
     * deeplink action for verifying the email during registration
     */
    @Suppress("EnumUnused")
    VERIFY_EMAIL_DURING_REGISTRATION("verify_email")
}
