/*
 * An interface to read and replace the kept key; getKey may give null, so callers must handle
 * having no key.
 */
package libraries.passwordencryption.storage;

import androidx.annotation.Nullable;

import libraries.passwordencryption.model.PasswordEncryptionKey;

/** Keeps the current password encryption key. */
public interface PasswordEncryptionKeyStore {
  @Nullable
  PasswordEncryptionKey getKey();

  void storeKey(PasswordEncryptionKey passwordEncryptionKey);
}
