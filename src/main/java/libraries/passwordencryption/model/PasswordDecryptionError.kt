package libraries.passwordencryption.model

/**
 * Represents a password decryption error reported by a server.
 *
 * @param errorSubcode
 *   Server provided code signalling a category of errors.
 * @param inNewKey
 *   Server provided key, used for the invalid key and request encrypted codes.
 */
class PasswordDecryptionError(errorSubcode: Int, inNewKey: PasswordEncryptionKey?) {
  /**
   * Returns the server provided code signalling a category of errors.
   */
  val errorCode: Int

  /**
   * Returns the key to continue password encryption with.
   *
   *
   * PasswordEncryptionKey.isValid() must be verified before being used.
   *
   * @return new generated key to retry with
   * @see PasswordEncryptionKey.isValid to verify.
   */
  val newKey: PasswordEncryptionKey

  companion object {
    /**
     * Server error code, Invalid key. This also returns a new key.
     */
    const val INVALID_KEY_ERROR_CODE: Int = 2779001

    /**
     * Server error code, Requires no encryption, only tagging.
     */
    const val REQUEST_PLAIN_TEXT_ERROR_CODE: Int = 2779002

    /**
     * Server error code, Requires encryption with tagging.
     * This also returns a new key.
     */
    const val REQUEST_ENCRYPTED_ERROR_CODE: Int = 2779003

    /**
     * Server error code, Unknown crypto error.
     */
    const val CRYPTO_FATAL_ERROR_CODE: Int = 2779004

    /**
     * Server error code, Unable to parse password.
     */
    const val PARSE_ERROR_ERROR_CODE: Int = 2779005

    /**
     * Public key is empty, so isValid() is false; secondsToLive -1 sets expiry one second before
     * this object is created.
     */
    val NULL_KEY: PasswordEncryptionKey = PasswordEncryptionKey(0, "", -1)
  }

  init {
    this.errorCode = errorSubcode
    // Every known subcode yields a copy with a forced state; any other subcode makes this
    // constructor throw IllegalStateException.
    this.newKey = when (errorSubcode) {
      // A null inNewKey falls back to NULL_KEY, so callers must check newKey with isValid() before
      // use.
      INVALID_KEY_ERROR_CODE -> PasswordEncryptionKey(
          inNewKey ?: NULL_KEY, PasswordEncryptionKey.PasswordEncryptionState.ENCRYPTION_WITH_TAGGING)
      // Any inNewKey is ignored here; only the plaintext state matters.
      REQUEST_PLAIN_TEXT_ERROR_CODE -> PasswordEncryptionKey(
          NULL_KEY, PasswordEncryptionKey.PasswordEncryptionState.PLAINTEXT_WITH_TAGGING)
      REQUEST_ENCRYPTED_ERROR_CODE -> PasswordEncryptionKey(
          inNewKey ?: NULL_KEY, PasswordEncryptionKey.PasswordEncryptionState.ENCRYPTION_WITH_TAGGING)
      // Fatal and parse errors keep NULL_KEY's state, ENCRYPTION_WITH_TAGGING, and always give a
      // key that fails isValid().
      CRYPTO_FATAL_ERROR_CODE -> PasswordEncryptionKey(
          NULL_KEY, NULL_KEY.passwordEncryptionState)
      PARSE_ERROR_ERROR_CODE -> PasswordEncryptionKey(
          NULL_KEY, NULL_KEY.passwordEncryptionState)
      else -> throw IllegalStateException("Unrecognized error subcode.")
    }
  }
}
