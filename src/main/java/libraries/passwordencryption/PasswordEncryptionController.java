package libraries.passwordencryption;

import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.cryptopub.CryptoPubNative;
import com.facebook.infer.annotation.Nullsafe;
import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import libraries.passwordencryption.constants.PasswordEncryptionApplicationTag;
import libraries.passwordencryption.fetcher.PasswordEncryptionKeyFetcher;
import libraries.passwordencryption.fetcher.PasswordEncryptionKeyFetcherCallback;
import libraries.passwordencryption.model.PasswordDecryptionError;
import libraries.passwordencryption.model.PasswordEncryptionException;
import libraries.passwordencryption.model.PasswordEncryptionFetchFlow;
import libraries.passwordencryption.model.PasswordEncryptionKey;
import libraries.passwordencryption.model.PasswordEncryptionResult;
import libraries.passwordencryption.storage.PasswordEncryptionKeyStore;

/** PasswordEncryptionController handles password encrypting. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PasswordEncryptionController {
  public static final int DEFAULT_KEY_ID = 41;

  public static final String DEFAULT_PUB_KEY =
      "-----BEGIN PUBLIC KEY-----\n"
          + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvcu1KMDR1vzuBr9iYKW8\n"
          + "KWmhT8CVUBRkchiO8861H7zIOYRwkQrkeHA+0mkBo3Ly1PiLXDkbKQZyeqZbspke\n"
          + "4e7WgFNwT23jHfRMV/cNPxjPEy4kxNEbzLET6GlWepGdXFhzHfnS1PinGQzj0ZOU\n"
          + "ZM3pQjgGRL9fAf8brt1ewhQ5XtpvKFdPyQq5BkeFEDKoInDsC/yKDWRAx2twgPFr\n"
          + "CYUzAB8/yXuL30ErTHT79bt3yTnv1fRtE19tROIlBuqruwSBk9gGq/LuvSECgsl5\n"
          + "z4VcpHXhgZt6MhrAj6y9vAAxO2RVrt0Mq4OY4HgyYz9Wlr1vAxXXGAAYIvrhAYLP\n"
          + "7QIDAQAB\n"
          + "-----END PUBLIC KEY-----\n";

  private static final long DEFAULT_SECONDS_TO_LIVE = 0L;
  private static final int NULL_PASSWORD_VERSION_NUMBER = 0;
  @VisibleForTesting static final String RAW_PASSWORD_APPLICATION_TAG = "#PWD_TRANSIENT";
  @VisibleForTesting static final int RAW_PASSWORD_VERSION_NUMBER = 0;
  @VisibleForTesting static int DEFAULT_PASSWORD_ENCRYPTION_VERSION_NUMBER = 1;

  /**
   * Used only by encryptWithDefaultKey, which is reached only when fallback deprecation is
   * disabled.
   */
  @VisibleForTesting
  static final PasswordEncryptionKey DEFAULT_KEY_PACKAGE =
      new PasswordEncryptionKey(DEFAULT_KEY_ID, DEFAULT_PUB_KEY, DEFAULT_SECONDS_TO_LIVE);

  @VisibleForTesting static int PASSWORD_ENCRYPTION_VERSION_NUMBER = 2;
  @Nullable private static volatile PasswordEncryptionController sInstance = null;
  private static final CryptoPubNative sCryptoPubNative = new CryptoPubNative();
  private static final AtomicBoolean sIsKeyFetching = new AtomicBoolean(false);
  /**
   * Despite the s prefix these are per-instance fields. Instances made by
   * createInstanceWithKeyStoreOnly hold their own values.
   */
  private PasswordEncryptionKeyStore sPasswordEncryptionKeyStore;
  private PasswordEncryptionKeyFetcher sPasswordEncryptionKeyFetcher;
  private PasswordEncryptionApplicationTag sPasswordEncryptionApplicationTag;
  private boolean sEnableFallbackKeyDeprecation;

  /**
   * init function needs to be called at least once (preferably at Application initialization) so
   * that we have a single, thread-safe instance of PasswordEncryptionController initialized.
   *
   * @param passwordEncryptionKeyStore A storage implementation of PasswordEncryptionKeyStore.
   * @param passwordEncryptionKeyFetcher A fetcher implementation linked to server-side logic or API
   *     that can provide new keys packaged in PasswordEncryptionKeys.
   */
  public static PasswordEncryptionController init(
      PasswordEncryptionKeyStore passwordEncryptionKeyStore,
      PasswordEncryptionKeyFetcher passwordEncryptionKeyFetcher) {
    return init(
        passwordEncryptionKeyStore,
        passwordEncryptionKeyFetcher,
        PasswordEncryptionApplicationTag.DEFAULT_PWD_ENC,
        true);
  }

  /**
   * init function needs to be called at least once (preferably at Application initialization) so
   * that we have a single, thread-safe instance of PasswordEncryptionController initialized.
   *
   * @param passwordEncryptionKeyStore A storage implementation of PasswordEncryptionKeyStore.
   * @param passwordEncryptionKeyFetcher A fetcher implementation linked to server-side logic or API
   *     that can provide new keys packaged in PasswordEncryptionKeys.
   * @param passwordEncryptionApplicationTag The application tag that will be passed as a prefix for
   *     all password versions including the raw password fallback.
   * @param enableFallbackKeyDeprecation A flag to enable a new fallback option (fallback with the
   *     same tag that ensures successful decryption on logins after the password update).
   */
  public static PasswordEncryptionController init(
      PasswordEncryptionKeyStore passwordEncryptionKeyStore,
      PasswordEncryptionKeyFetcher passwordEncryptionKeyFetcher,
      PasswordEncryptionApplicationTag passwordEncryptionApplicationTag,
      boolean enableFallbackKeyDeprecation) {
    // Double-checked locking on the volatile sInstance. Only the first call's arguments take
    // effect; later calls return that instance unchanged. The initial fetch runs once, while the
    // lock is held.
    if (sInstance == null) {
      synchronized (PasswordEncryptionController.class) {
        if (sInstance == null) {
          sInstance =
              new PasswordEncryptionController(
                  passwordEncryptionKeyStore,
                  passwordEncryptionKeyFetcher,
                  passwordEncryptionApplicationTag,
                  enableFallbackKeyDeprecation);
          sInstance.triggerKeyFetchIfEligible(
              PasswordEncryptionFetchFlow.CONTROLLER_INITIALIZATION);
        }
      }
    }
    return sInstance;
  }

  /**
   * init function needs to be called at least once (preferably at Application initialization) so
   * that we have a single, thread-safe instance of PasswordEncryptionController initialized.
   *
   * <p>Use this if you are using the application tag in a connected flow to ensure that fallback
   * option uses the same tag.
   *
   * @param passwordEncryptionKeyStore A storage implementation of PasswordEncryptionKeyStore.
   * @param passwordEncryptionKeyFetcher A fetcher implementation linked to server-side logic or API
   *     that can provide new keys packaged in PasswordEncryptionKeys.
   * @param passwordEncryptionApplicationTag The application tag that will be passed as a prefix for
   *     all password versions including the raw password fallback.
   */
  public static PasswordEncryptionController init(
      PasswordEncryptionKeyStore passwordEncryptionKeyStore,
      PasswordEncryptionKeyFetcher passwordEncryptionKeyFetcher,
      PasswordEncryptionApplicationTag passwordEncryptionApplicationTag) {
    return init(
        passwordEncryptionKeyStore, passwordEncryptionKeyFetcher, passwordEncryptionApplicationTag,
        true);
  }

  /**
   * init function initialized with a specified decryptor version number match for experimentation
   * use only.
   *
   * @param passwordEncryptionKeyStore A storage implementation of PasswordEncryptionKeyStore.
   * @param passwordEncryptionKeyFetcher A fetcher implementation linked to server-side logic or API
   *     that can provide new keys packaged in PasswordEncryptionKeys.
   * @param passwordEncryptionVersionOverride Hardcoded public version number that will override the
   *     default control while testing.
   * @param enableFallbackKeyDeprecation A flag to enable or disable the new fallback option.
   */
  public static PasswordEncryptionController initWithVersionOverride_DO_NOT_USE(
      PasswordEncryptionKeyStore passwordEncryptionKeyStore,
      PasswordEncryptionKeyFetcher passwordEncryptionKeyFetcher,
      PasswordEncryptionApplicationTag passwordEncryptionApplicationTag,
      int passwordEncryptionVersionOverride,
      boolean enableFallbackKeyDeprecation) {
    // The override is written to a static before init. It is read at encrypt and fetch time, so it
    // also changes an instance that already exists.
    PASSWORD_ENCRYPTION_VERSION_NUMBER = passwordEncryptionVersionOverride;
    return init(
        passwordEncryptionKeyStore,
        passwordEncryptionKeyFetcher,
        passwordEncryptionApplicationTag, enableFallbackKeyDeprecation);
  }

  /**
   * init function initialized with a specified decryptor version number match for experimentation
   * use only.
   *
   * @param passwordEncryptionKeyStore A storage implementation of PasswordEncryptionKeyStore.
   * @param passwordEncryptionVersionOverride Hardcoded public version number that will override the
   *     default control while testing.
   * @param enableFallbackKeyDeprecation A flag to enable or disable the new fallback option.
   */
  public static PasswordEncryptionController initWithVersionOverride(
      PasswordEncryptionKeyStore passwordEncryptionKeyStore,
      PasswordEncryptionApplicationTag passwordEncryptionApplicationTag,
      int passwordEncryptionVersionOverride,
      boolean enableFallbackKeyDeprecation) {
    // The override is static, so it also affects every other instance.
    PASSWORD_ENCRYPTION_VERSION_NUMBER = passwordEncryptionVersionOverride;
    return createInstanceWithKeyStoreOnly(passwordEncryptionKeyStore,
        passwordEncryptionApplicationTag, enableFallbackKeyDeprecation);
  }

  /**
   * Initialize PasswordEncryptionController without the ability to fetch new keys.
   *
   * @param passwordEncryptionKeyStore A storage implementation of PasswordEncryptionKeyStore.
   * @param passwordEncryptionApplicationTag The application tag that will be passed as a prefix for
   *     all password versions.
   * @param enableFallbackKeyDeprecation A flag to enable or disable the new fallback option.
   */
  public static PasswordEncryptionController createInstanceWithKeyStoreOnly(
      PasswordEncryptionKeyStore passwordEncryptionKeyStore,
      PasswordEncryptionApplicationTag passwordEncryptionApplicationTag,
      boolean enableFallbackKeyDeprecation) {
    // A new instance is returned on each call, and sInstance is left unset. The fetcher ignores
    // every request and never calls back.
    return new PasswordEncryptionController(
        passwordEncryptionKeyStore,
        new PasswordEncryptionKeyFetcher() {
          // The callback is never invoked, so the shared fetch flag taken by
          // triggerKeyFetchIfEligible is cleared here.
          @Override
          public void fetchKey(
              int encryptionVersion,
              PasswordEncryptionFetchFlow flow,
              PasswordEncryptionKeyFetcherCallback callback) {
            sIsKeyFetching.set(false);
          }
        },
        passwordEncryptionApplicationTag,
        enableFallbackKeyDeprecation);
  }

  /**
   * Call this function to encrypt your raw password.
   *
   * <p>This function returns an PasswordEncryptionResult containing both raw and encrypted
   * passwords. If encryption generates an exception an error message is included.
   *
   * @param rawPassword Raw PIN or Password, this is not saved on the PasswordEncryptionController
   *     and the caller is responsible for handling all resulting data including
   *     PasswordEncryptionException.
   * @return Result of the encryption includes either: raw password values if encryption
   *     fails/expected or encrypted values otherwise.
   */
  public PasswordEncryptionResult encrypt(@Nullable String rawPassword) {
    // With no decryption error, the stored key state alone decides the result.
    return encrypt(rawPassword, null);
  }

  /**
   * Call this function to fetch and store a new key when the current one is missing, invalid or
   * expired. Only one fetch runs at a time.
   *
   * @param flow Used to distinguish the origin of fetched requests
   */
  public void triggerKeyFetchIfEligible(PasswordEncryptionFetchFlow flow) {
    // The eligibility check runs first so the flag is only taken when a fetch is needed. Because
    // the flag is static, at most one fetch is in flight across all instances. It is cleared inside
    // the callback (or by the key-store-only fetcher), so any other fetcher that never calls back
    // blocks later fetches.
    if (shouldTryFetchNewKey() && sIsKeyFetching.compareAndSet(false, true)) {
      sPasswordEncryptionKeyFetcher.fetchKey(
          PASSWORD_ENCRYPTION_VERSION_NUMBER,
          flow,
          (passwordEncryptionKey, exception) -> {
            // A null or invalid key is dropped and the stored key is kept. The exception argument
            // is not used.
            if (passwordEncryptionKey == null || !passwordEncryptionKey.isValid()) {
              sIsKeyFetching.set(false);
              return;
            }
            // The key is stored before the flag is cleared, so a fetch check that starts after the
            // clear sees the new key.
            sPasswordEncryptionKeyStore.storeKey(passwordEncryptionKey);
            sIsKeyFetching.set(false);
          });
    }
  }

  /**
   * Call this method to ensure synchronised behavior of the key store after a key update was
   * caused by {@code PasswordDecryptionError}. It will overwrite the existing key with that same
   * new key and encrypt the password again with that same {@code PasswordEncryptionKeyStore}.
   *
   * <p>If the {@code PasswordDecryptionError} is not applicable to our key state, the method still
   * removes the old key, adds the new one and encrypts the password.
   *
   * @param error Error containing the new key.
   * @param rawPassword Raw password. The reason for that being the API caller is responsible for
   *     handling of all raw passwords.
   * @return Result of the encryption includes either: raw password values if encryption
   *     fails/expected or encrypted values otherwise.
   */
  public synchronized PasswordEncryptionResult encryptPasswordAgainWithDecryptionError(
      PasswordDecryptionError error, @Nullable String rawPassword) {
    // For an applicable error the password is re-encrypted with that error's override, and its new
    // key is not stored. For any other error the new key is stored first and the password is
    // encrypted normally.
    if (error != null && canErrorOverrideEncryptionState(error)) {
      return encrypt(rawPassword, error);
    }
    // If the PasswordDecryptionError isn't applicable to our key state, we still  add the key and
    // retry. For that to happen we may have to have parallel threads/processes (more than 1 key
    // fetch or encryption happening at the same time) or consequent error decryption calls.
    sPasswordEncryptionKeyStore.storeKey(error.getNewKey());
    return encrypt(rawPassword);
  }

  private PasswordEncryptionController(
      PasswordEncryptionKeyStore passwordEncryptionKeyStore,
      PasswordEncryptionKeyFetcher passwordEncryptionKeyFetcher,
      PasswordEncryptionApplicationTag passwordEncryptionApplicationTag,
      boolean enableFallbackKeyDeprecation) {
    sPasswordEncryptionKeyStore = passwordEncryptionKeyStore;
    sPasswordEncryptionKeyFetcher = passwordEncryptionKeyFetcher;
    sPasswordEncryptionApplicationTag = passwordEncryptionApplicationTag;
    sEnableFallbackKeyDeprecation = enableFallbackKeyDeprecation;
  }

  @VisibleForTesting
  static void resetInstance() {
    // The fetch flag is cleared too, so a fetch left in flight does not block fetches after the
    // reset.
    sInstance = null;
    sIsKeyFetching.set(false);
  }

  @VisibleForTesting
  static String getTimestampComponent() {
    // Whole seconds since the epoch, formatted with Locale.US so the digits are always ASCII. For
    // example, 1234567 ms gives "1234".
    return String.format(
        Locale.US, "%d", ((Calendar.getInstance().getTimeInMillis() / 1000L)));
  }

  /**
   * Call this function to encrypt your raw password or populate your PasswordEncryptionResult with
   * the derived state.
   *
   * @param rawPassword Raw PIN or Password, this is not saved on the PasswordEncryptionController
   *     and the caller is responsible for handling all resulting data including
   *     PasswordEncryptionException.
   * @return Result of the encryption includes either: raw password values if encryption
   *     fails/expected, tagged plaintext if the stored key requires it or encrypted values
   *     otherwise.
   */
  @VisibleForTesting
  PasswordEncryptionResult encrypt(
      @Nullable String rawPassword,
      @Nullable PasswordDecryptionError errorThatMayOverrideState) {
    return encryptPasswordAndFormat(
        rawPassword,
        errorThatMayOverrideState);
  }

  @VisibleForTesting
  boolean shouldTryFetchNewKey() {
    PasswordEncryptionKey currentKey = sPasswordEncryptionKeyStore.getKey();
    // A new key is fetched when none is stored, or when an ENCRYPTION_WITH_TAGGING key is invalid
    // or past its expiry. Keys in any other state never trigger a fetch, even if expired.
    return currentKey == null
        || (currentKey.getPasswordEncryptionState()
            == PasswordEncryptionKey.PasswordEncryptionState.ENCRYPTION_WITH_TAGGING
            && (!currentKey.isValid()
                || Calendar.getInstance().getTimeInMillis() > currentKey.getExpiryTimestampMs()));
  }

  @VisibleForTesting
  PasswordEncryptionResult encryptPasswordAndFormat(
      @Nullable String rawPassword,
      @Nullable PasswordDecryptionError errorThatMayOverrideState) {
    final Integer nullPasswordVersion = NULL_PASSWORD_VERSION_NUMBER;
    // Null or empty input returns before any key lookup or encryption. The given value is returned
    // as is, so null stays null.
    if (rawPassword == null || rawPassword.isEmpty()) {
      return new PasswordEncryptionResult(
          "",
          NULL_PASSWORD_VERSION_NUMBER,
          rawPassword,
          new PasswordEncryptionException(
              "Empty password passed in", PasswordEncryptionException.Type.RAW_PASSWORD_FALLBACK));
    }

    // The timestamp is taken once so that the value bound into the ciphertext is the same one
    // written into the formatted string.
    String timestamp = getTimestampComponent();
    // This runs before the override checks, so native encryption is attempted even when the result
    // is replaced. Its exception is then carried into every returned result.
    PasswordEncryptionResult passwordComponent = getPasswordComponent(rawPassword, timestamp);
    PasswordEncryptionKey key = sPasswordEncryptionKeyStore.getKey();
    // An error we are handling overrides the current key state and forces the password to be sent
    // unencrypted
    if (errorThatMayOverrideState != null && canErrorOverrideEncryptionState(
            errorThatMayOverrideState)) {
      // Error code 2779004 makes the password go out as tagged plaintext under the configured
      // application tag with version 0. For tag T, timestamp "1234" and password "abc" the result
      // is "T:0:1234:abc". The key is not looked at in this branch.
      if (errorThatMayOverrideState.getErrorCode() == 2779004) {
        return new PasswordEncryptionResult(
            sPasswordEncryptionApplicationTag.getName(),
            nullPasswordVersion,
            String.format(
                Locale.US,
                "%s:%s:%s:%s",
                sPasswordEncryptionApplicationTag.getName(),
                nullPasswordVersion,
                timestamp,
                rawPassword),
            passwordComponent.getPasswordEncryptionException());
      } else if (errorThatMayOverrideState.getErrorCode() == 2779005) {
        // Error code 2779005 returns the bare raw password with an empty tag and version 0. The
        // else branch below is reached only if canErrorOverrideEncryptionState accepts a code that
        // has no branch here, so both lists must change together.
        return new PasswordEncryptionResult(
            "",
            NULL_PASSWORD_VERSION_NUMBER,
            rawPassword,
            passwordComponent.getPasswordEncryptionException());
      } else {
        // We only handle KEY ERRORS here
        throw new IllegalStateException("Unknown error code provided.");
      }
    }
    // A key in PLAINTEXT_WITH_TAGGING state overrides encryption. The fixed
    // RAW_PASSWORD_APPLICATION_TAG is used here, not the configured tag, giving
    // "#PWD_TRANSIENT:0:<timestamp>:<password>".
    if (key != null
        && key.getPasswordEncryptionState()
            == PasswordEncryptionKey.PasswordEncryptionState.PLAINTEXT_WITH_TAGGING) {
      return new PasswordEncryptionResult(
          RAW_PASSWORD_APPLICATION_TAG,
          RAW_PASSWORD_VERSION_NUMBER,
          String.format(
              Locale.US,
              "%s:%s:%s:%s",
              RAW_PASSWORD_APPLICATION_TAG,
              nullPasswordVersion,
              timestamp,
              rawPassword),
          passwordComponent.getPasswordEncryptionException());
    }
    // The version follows the fallback taken: 2 (or the override) for the stored key, 1 for the
    // embedded default key, 0 when the raw password is sent. A normal result is
    // "<tag>:2:<timestamp>:<base64>". On raw fallback the last field is the raw password.
    int resolvedPasswordEncryptionVersionNumber = PASSWORD_ENCRYPTION_VERSION_NUMBER;
    if (passwordComponent.getPasswordEncryptionException() != null) {
      if (passwordComponent.getPasswordEncryptionException().getType()
          == PasswordEncryptionException.Type.DEFAULT_KEY_FALLBACK) {
        resolvedPasswordEncryptionVersionNumber = DEFAULT_PASSWORD_ENCRYPTION_VERSION_NUMBER;
      } else if (passwordComponent.getPasswordEncryptionException().getType()
          == PasswordEncryptionException.Type.RAW_PASSWORD_FALLBACK) {
        resolvedPasswordEncryptionVersionNumber = RAW_PASSWORD_VERSION_NUMBER;
      }
    }
    String tag = generateTagForPasswordEncryptionException(passwordComponent);
    return new PasswordEncryptionResult(
        tag,
        resolvedPasswordEncryptionVersionNumber,
        String.format(
            Locale.US,
            "%s:%s:%s:%s",
            tag,
            resolvedPasswordEncryptionVersionNumber,
            timestamp,
            passwordComponent.getEncryptedPassword()),
        passwordComponent.getPasswordEncryptionException());
  }

  /**
   * With fallback deprecation enabled, the configured tag is used even for the raw-password
   * fallback. Otherwise that fallback is marked with RAW_PASSWORD_APPLICATION_TAG.
   */
  private String generateTagForPasswordEncryptionException(
      PasswordEncryptionResult passwordComponent) {
    if (sEnableFallbackKeyDeprecation) {
      return sPasswordEncryptionApplicationTag.getName();
    } else {
      return passwordComponent.getPasswordEncryptionException() != null
          && (passwordComponent.getPasswordEncryptionException().getType()
              == PasswordEncryptionException.Type.RAW_PASSWORD_FALLBACK)
          ? RAW_PASSWORD_APPLICATION_TAG
          : sPasswordEncryptionApplicationTag.getName();
    }
  }

  @VisibleForTesting
  PasswordEncryptionResult getPasswordComponent(String rawPassword, String timestamp) {
    PasswordEncryptionKey key = sPasswordEncryptionKeyStore.getKey();
    // A missing key, a key without a public key and an invalid key all take the same fallback as a
    // failed encryption.
    if (key == null || key.getPublicKey() == null || !key.isValid()) {
      return encryptionResultAfterEncryptionFailure(rawPassword, timestamp);
    }
    // Any exception from native encryption or Base64 leads to the fallback. The caught exception
    // itself is not passed on.
    try {
      return new PasswordEncryptionResult(
          "",
          RAW_PASSWORD_VERSION_NUMBER,
          Base64.encodeToString(
              sCryptoPubNative.encrypt(
                  key.getKeyId(), key.getPublicKey(), rawPassword, timestamp),
              Base64.NO_WRAP),
          null);

    } catch (Exception e) {
      return encryptionResultAfterEncryptionFailure(rawPassword, timestamp);
    }
  }

  private PasswordEncryptionResult encryptionResultAfterEncryptionFailure(String rawPassword,
      String timestamp) {
    // With deprecation enabled, the default key is never used. The raw password is returned tagged
    // with a RAW_PASSWORD_FALLBACK exception instead.
    if (sEnableFallbackKeyDeprecation) {
      return new PasswordEncryptionResult(
          sPasswordEncryptionApplicationTag.getName(),
          RAW_PASSWORD_VERSION_NUMBER,
          rawPassword,
          new PasswordEncryptionException(
              "", PasswordEncryptionException.Type.RAW_PASSWORD_FALLBACK));
    } else {
      return encryptWithDefaultKey(rawPassword, timestamp);
    }
  }

  /**
   * The result always carries an exception. On success it is DEFAULT_KEY_FALLBACK, which makes the
   * caller pick DEFAULT_PASSWORD_ENCRYPTION_VERSION_NUMBER. If this encryption also fails, the raw
   * password is returned with the cause attached.
   */
  @VisibleForTesting
  static PasswordEncryptionResult encryptWithDefaultKey(String rawPassword, String timestamp) {
    try {
      return new PasswordEncryptionResult(
          "",
          RAW_PASSWORD_VERSION_NUMBER,
          Base64.encodeToString(
              sCryptoPubNative.encrypt(
                  DEFAULT_KEY_PACKAGE.getKeyId(),
                  Preconditions.checkNotNull(DEFAULT_KEY_PACKAGE.getPublicKey()),
                  rawPassword,
                  timestamp),
              Base64.NO_WRAP),
          new PasswordEncryptionException(
              "Default key used.", PasswordEncryptionException.Type.DEFAULT_KEY_FALLBACK));
    } catch (Exception ex) {
      return new PasswordEncryptionResult(
          "",
          RAW_PASSWORD_VERSION_NUMBER,
          rawPassword,
          new PasswordEncryptionException(ex, PasswordEncryptionException.Type.RAW_PASSWORD_FALLBACK));
    }
  }

  /**
   * Only these two codes count as key errors. The same check gates the override in
   * encryptPasswordAndFormat and the branch choice in encryptPasswordAgainWithDecryptionError.
   */
  static boolean canErrorOverrideEncryptionState(PasswordDecryptionError error) {
    return error != null
        && (error.getErrorCode() == 2779004
            || error.getErrorCode() == 2779005);
  }
}
