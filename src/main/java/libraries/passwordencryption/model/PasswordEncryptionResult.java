package libraries.passwordencryption.model;

import androidx.annotation.Nullable;

/**
 * The outcome of an encryption: the application tag, the version number and the password to send
 * (encrypted, or raw on fallback), with the exception that tells which fallback was taken.
 */
public class PasswordEncryptionResult {
  private final String mTag;
  private final int mVersion;
  @Nullable private final String mEncryptedPassword;
  @Nullable private final PasswordEncryptionException mPasswordEncryptionException;

  public PasswordEncryptionResult(
      String tag,
      int version,
      @Nullable String encryptedPassword,
      @Nullable PasswordEncryptionException passwordEncryptionException) {
    mTag = tag;
    mVersion = version;
    mEncryptedPassword = encryptedPassword;
    mPasswordEncryptionException = passwordEncryptionException;
  }

  @Nullable
  public String getEncryptedPassword() {
    return mEncryptedPassword;
  }

  @Nullable
  public PasswordEncryptionException getPasswordEncryptionException() {
    return mPasswordEncryptionException;
  }
}
