package libraries.passwordencryption.model

import java.util.Calendar

/**
 * Represents the current encryption state, key expiry, and public key.
 *
 * @param keyId An ID to associate with the public key.
 * @param publicKey The public key.
 * @param expiryTimestampMs The expiry defines how long a key can be used before expiration.
 * @param passwordEncryptionState The current state of password encryption.
 */
class PasswordEncryptionKey(val keyId: Int,
    val publicKey: String?,
    val expiryTimestampMs: Long,
    val passwordEncryptionState: PasswordEncryptionState) {
    /**
     * The states of password encryption.
     */
    enum class PasswordEncryptionState {
        /**
         * The String constructor matches names exactly through valueOf, so an unknown or
         * differently cased name throws IllegalArgumentException. Renaming a constant changes
         * which strings are accepted. The secondsToLive constructor always picks this state.
         */
        ENCRYPTION_WITH_TAGGING,
        PLAINTEXT_WITH_TAGGING,
    }

    /**
     * Creates a wrapper for the provided parameters.
     *
     * @param keyId An ID to associate with the public key.
     * @param publicKey The public key.
     * @param expiryTimestampMs The expiry defines how long a key can be used.
     * @param state State converted from a string interpreted to be a member of [PasswordEncryptionState].
     */
    constructor(keyId: Int, publicKey: String?, expiryTimestampMs: Long, state: String)
            : this(keyId, publicKey, expiryTimestampMs,
        PasswordEncryptionState.valueOf(state)) {
    }

    /**
     * Creates a wrapper for the provided parameters.
     *
     * @param keyId         An ID to associate with the public key.
     * @param publicKey     The public key.
     * @param secondsToLive Specifies the number seconds from now to consider its lifetime.
     */
    constructor(keyId: Int, publicKey: String?, secondsToLive: Long)
            : this(keyId, publicKey, Calendar.getInstance().timeInMillis + 1000L * secondsToLive,
        PasswordEncryptionState.ENCRYPTION_WITH_TAGGING) {
    }

    /**
     * Creates a replication of the provided [PasswordEncryptionKey] but with a new [PasswordEncryptionState].
     *
     * @param key An instance of [PasswordEncryptionKey] to copy parameters from.
     * @param state The new state to substitute in.
     */
    constructor(key: PasswordEncryptionKey, state: PasswordEncryptionState)
            : this(key.keyId, key.publicKey, key.expiryTimestampMs, state) {
    }

    /**
     * Verifies the key is well constructed.
     *
     * @return If true, this key is well constructed. Otherwise invalid inputs were provided.
     */
    fun isValid(): Boolean {
        // Expiry is not checked. A key built with secondsToLive 60 expires 60,000 ms after
        // creation but still passes this check afterwards. A keyId of 0 is accepted.
        return keyId >= 0 && publicKey != null && publicKey.isNotEmpty()
    }
}
