package app.brisaria.android.old.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import app.brisaria.android.common.logger.BrisariaLogger

/**
 *
 * Brisaria account manager
 *
 */
object BrisariaAccountManager {

    private val TAG = BrisariaAccountManager::class.java.canonicalName

    private const val ACCOUNT_TYPE_BRISARIA = BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA

    /**
     * Username parameter
     */
    const val PARAM_USERNAME = "PARAM_USERNAME"

    /**
     * Email parameter
     */
    const val PARAM_EMAIL = "PARAM_EMAIL"

    /**
     * User UUID
     */
    const val PARAM_USER_UUID = "PARAM_USER_UUID"

    /**
     * Upload token
     */
    const val PARAM_UPLOAD_TOKEN = "PARAM_UPLOAD_TOKEN"

    /**
     * User JWT token
     */
    const val PARAM_JWT_TOKEN = "PARAM_JWT_TOKEN"

    /**
     * Param user Pass
     */
    const val PARAM_USER_PASS = "USER_PASS"

    /**
     * Account manager
     */
    var accountManager: AccountManager? = null
        /**
         * Reassigned by every lookup below. It is only set outside this object through
         * getAccountManager.
         */
        private set

    fun verifySingleAccount(context: Context): Boolean {
        accountManager = getAccountManager(context)

        val accounts = accountManager!!.getAccountsByType(ACCOUNT_TYPE_BRISARIA)

        BrisariaLogger.d(TAG, "Got ${accounts.size} accounts (verification)")

        // Only a single account is considered valid
        return accounts.size < 2

    }

    fun removeAccounts(context: Context) {
        accountManager = getAccountManager(context)
        // removeAccountExplicitly deletes each account directly, along with its user data, without
        // going through the removal flow.
        accountManager?.getAccountsByType(ACCOUNT_TYPE_BRISARIA)
            ?.forEach { accountManager?.removeAccountExplicitly(it) }
    }

    /**
     * Get the current account
     *
     * @param context [Context]
     *
     * @return [Account]
     */
    fun getAccount(context: Context): Account? {
        accountManager = getAccountManager(context)

        val accounts = accountManager!!.getAccountsByType(ACCOUNT_TYPE_BRISARIA)

        BrisariaLogger.d(TAG, "Got ${accounts.size} accounts:")

        // When there are several accounts, the first one returned is used. Returns null when there
        // is none.
        val account = accounts.firstOrNull()

        return account
    }


    /**
     * Brisaria account manager
     */
    fun getAccountManager(context: Context): AccountManager {

        // Only the first AccountManager obtained is kept. Later contexts reuse it.
        val manager = accountManager ?: AccountManager.get(context)

        accountManager = manager

        return manager
    }


    /**
     * Username of the current logged in user
     */
    fun getUsername(context: Context): String? {
        return getParameter(context, PARAM_USERNAME)
    }

    /**
     * Current user UUID
     */
    fun getUserUUID(context: Context): String? {
        return getParameter(context, PARAM_USER_UUID)
    }

    /**
     * Current logged in user info email
     */
    fun getEmail(context: Context): String? {
        return getParameter(context, PARAM_EMAIL)
    }

    /**
     * Gets a parameter from the user account
     *
     * @param context Context
     * @param key key of the parameter
     *
     * @return the value stored in this key
     */
    fun getParameter(context: Context, key: String): String? {
        // Each parameter read lists the accounts again. Returns null when there is no account or
        // the key was never stored.
        val account: Account? = getAccount(context)
        return if (account != null) {
            accountManager = getAccountManager(context)
            accountManager!!.getUserData(account, key)
        } else {
            null
        }
    }
}
