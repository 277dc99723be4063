package libraries.passwordencryption.fetcher;

import androidx.annotation.Nullable;

import libraries.passwordencryption.model.PasswordEncryptionKey;

/** Receives the result of a key fetch. */
public interface PasswordEncryptionKeyFetcherCallback {
  void onKeyFetched(
      @Nullable PasswordEncryptionKey passwordEncryptionKey, @Nullable Exception exception);
}
