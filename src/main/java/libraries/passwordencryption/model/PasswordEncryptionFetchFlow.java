package libraries.passwordencryption.model;

/** Where a key fetch was started from. */
public enum PasswordEncryptionFetchFlow {
  CONTROLLER_INITIALIZATION,
  APP_FOREGROUND,
  LOGOUT,
}
