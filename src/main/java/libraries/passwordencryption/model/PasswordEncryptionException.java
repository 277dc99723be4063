/*
 * Carries one of two fallback kinds as a Type beside the usual message or cause. The Type is fixed
 * at construction and read back through getType.
 */
package libraries.passwordencryption.model;

/** Tells which fallback an encryption took. */
public class PasswordEncryptionException extends Exception {
  public enum Type {
    DEFAULT_KEY_FALLBACK,
    RAW_PASSWORD_FALLBACK,
  }

  private final Type mType;

  public PasswordEncryptionException(String message, Type type) {
    super(message);
    mType = type;
  }

  public PasswordEncryptionException(Throwable cause, Type type) {
    super(cause);
    mType = type;
  }

  public Type getType() {
    return mType;
  }
}
