/*
 * Only getAuthToken and addAccount do real work; the other callbacks return fixed answers: no
 * features, nothing to confirm or update, and editing properties unsupported. Tokens come only
 * from the AccountManager cache through peekAuthToken and are never fetched here.
 */
package app.brisaria.android.old.account

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

/**
 * The system's authenticator for Brisaria accounts (BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA).
 * The app's login adds the account and stores its token (AUTH_TOKEN_TYPE_FULL_ACCESS), so this hands
 * out that token, and sends the user to the app to log in when there is none.
 */
class AccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * All arguments are ignored; the result holds the app's launch intent, which AccountManager
     * starts so the user logs in there.
     */
    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?,
    ): Bundle = Bundle().apply {
        putParcelable(AccountManager.KEY_INTENT, context.packageManager.getLaunchIntentForPackage(context.packageName))
    }

    /** The full access token also serves read only requests. */
    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account,
        authTokenType: String?,
        options: Bundle?,
    ): Bundle {
        // A type without a label is refused with an error bundle before any token lookup, for
        // example "Unknown auth token type foo".
        if (getAuthTokenLabel(authTokenType) == null) {
            return Bundle().apply { putString(AccountManager.KEY_ERROR_MESSAGE, "Unknown auth token type $authTokenType") }
        }
        // Whichever of the two types is asked, the cached full-access token is read; when none is
        // cached, the addAccount bundle with the app's launch intent comes back instead of a
        // token.
        val token = AccountManager.get(context).peekAuthToken(account, BrisariaAccountConstants.AUTH_TOKEN_TYPE_FULL_ACCESS)
            ?: return addAccount(response, account.type, authTokenType, null, options)
        // Name, type and token together form the success result that AccountManager hands to the
        // caller.
        return Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            putString(AccountManager.KEY_AUTHTOKEN, token)
        }
    }

    /**
     * These labels also serve getAuthToken as its list of accepted token types.
     */
    override fun getAuthTokenLabel(authTokenType: String?): String? = when (authTokenType) {
        BrisariaAccountConstants.AUTH_TOKEN_TYPE_FULL_ACCESS -> BrisariaAccountConstants.AUTH_TOKEN_TYPE_FULL_ACCESS_LABEL
        BrisariaAccountConstants.AUTH_TOKEN_TYPE_READ_ONLY -> BrisariaAccountConstants.AUTH_TOKEN_TYPE_READ_ONLY_LABEL
        else -> null
    }

    /**
     * Every feature query answers false, whatever features are asked for.
     */
    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle =
        Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
        throw UnsupportedOperationException()

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null
}
