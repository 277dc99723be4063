package libraries.passwordencryption.fetcher;

import libraries.passwordencryption.model.PasswordEncryptionFetchFlow;

/** Fetches a new password encryption key from the server-side logic of the application. */
public interface PasswordEncryptionKeyFetcher {
  /**
   * Fetches a key for the given encryption version; the callback receives the key, or null and
   * the cause when the fetch failed.
   */
  void fetchKey(
      int encryptionVersion,
      PasswordEncryptionFetchFlow flow,
      PasswordEncryptionKeyFetcherCallback callback);
}
