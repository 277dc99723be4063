/*
 * Persists the four fields of one PasswordEncryptionKey under fixed names in a private preferences
 * file. storeKey overwrites all four in one edit, and getKey rebuilds the key from them.
 */
package app.brisaria.android.data.password

import android.content.Context
import libraries.passwordencryption.model.PasswordEncryptionKey

/**
 * Keeps the fetched password encryption key in the app's preferences, so it survives restarts
 * until it expires.
 */
class PasswordEncryptionKeyStore(context: Context) :
    libraries.passwordencryption.storage.PasswordEncryptionKeyStore {

    private val preferences = context.getSharedPreferences("password_encryption_key", Context.MODE_PRIVATE)

    /**
     * The public key string decides whether a key exists: without it null comes back. With it, a
     * missing key id or expiry reads as 0 and a missing state as ENCRYPTION_WITH_TAGGING.
     */
    override fun getKey(): PasswordEncryptionKey? = preferences.getString(PUBLIC_KEY, null)?.let {
        PasswordEncryptionKey(
            preferences.getInt(KEY_ID, 0),
            it,
            preferences.getLong(EXPIRY, 0),
            preferences.getString(STATE, null) ?: PasswordEncryptionKey.PasswordEncryptionState.ENCRYPTION_WITH_TAGGING.name
        )
    }

    override fun storeKey(passwordEncryptionKey: PasswordEncryptionKey) {
        // apply makes the values visible to getKey at once and writes them to disk in the
        // background.
        preferences.edit()
            .putInt(KEY_ID, passwordEncryptionKey.keyId)
            .putString(PUBLIC_KEY, passwordEncryptionKey.publicKey)
            .putLong(EXPIRY, passwordEncryptionKey.expiryTimestampMs)
            .putString(STATE, passwordEncryptionKey.passwordEncryptionState.name)
            .apply()
    }

    /**
     * The state is saved by its enum name and handed back as a string in getKey.
     */
    private companion object {
        const val KEY_ID = "key_id"
        const val PUBLIC_KEY = "public_key"
        const val EXPIRY = "expiry_timestamp_ms"
        const val STATE = "state"
    }
}
