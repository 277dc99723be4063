package app.brisaria.android.presentation.common.deeplinks

/**
 * DTO holding data confirming user email
 */
 data class ConfirmEmailData(val email: String?, val nonce: String?)
