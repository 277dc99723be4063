/*
 * checkServerTrusted passes the chain to the system X509TrustManager built once in the
 * constructor; when pinning is enforced, it then rebuilds the leaf's path with cleanChain and
 * hands that path to checkPinTrustWithCleanChain. The order matters: pins are checked only on
 * chains the system already accepted, and cleanChain stops at the system manager's accepted
 * issuers. Client checks and getAcceptedIssuers pass straight through. The clock is a replaceable
 * TimeSupplier, so tests can fix the expiry decision.
 */
package com.facebook.netlite.certificatepinning.internal;

import android.util.Base64;

import com.facebook.infer.annotation.Nullsafe;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.thoughtcrime.ssl.pinning.SystemKeyStore;

/**
 * Validates a server chain with the system trust manager, then requires one certificate of the
 * chain to carry a public key whose SHA-256 is one of CertificatePinningData's pins. Pinning lapses
 * PINNING_EXPIRATION_MS after the app's build time, or after PINNING_EXPIRATION_UNIX_TIMESTAMP,
 * whichever comes first, so an old build keeps working once the pins may have rotated.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class FbPinningTrustManager implements TrustManagerWithOptionalPinning {
  protected final X509TrustManager mSystemTrustManager;
  private final long mAppBuildTimeInMs;
  /**
   * Read once per pin check; setFixedTimeForTests replaces it with a constant clock.
   */
  private TimeSupplier mTimeSupplier = TimeSupplier.system();

  public FbPinningTrustManager(long appBuildTimeInMs) {
    this(appBuildTimeInMs, null);
  }

  /** A null key store means the platform's default trust store. */
  public FbPinningTrustManager(long appBuildTimeInMs, @Nullable SystemKeyStore keyStore) {
    mAppBuildTimeInMs = appBuildTimeInMs;
    // Passing null to TrustManagerFactory.init selects the platform's default key store.
    mSystemTrustManager = systemTrustManager(keyStore == null ? null : keyStore.trustStore);
  }

  static X509TrustManager systemTrustManager(@Nullable KeyStore trustStore) {
    try {
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(trustStore);
      // The first X509TrustManager the factory offers is used; the rest are ignored.
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    throw new IllegalStateException("No system X509TrustManager");
  }

  public void setFixedTimeForTests(long timeInMs) {
    mTimeSupplier = () -> timeInMs;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    mSystemTrustManager.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    checkServerTrustedWithOptionalPinning(chain, authType, true);
  }

  @Override
  public void checkServerTrustedWithOptionalPinning(
      X509Certificate[] chain, String authType, boolean enforcePinning)
      throws CertificateException {
    mSystemTrustManager.checkServerTrusted(chain, authType);
    if (enforcePinning) {
      // Runs only if the system check above did not throw, so pins are never the sole basis of
      // trust.
      checkPinTrustWithCleanChain(cleanChain(chain));
    }
  }

  /** Follows signed issuer links from the leaf up to a trusted root, ignoring unrelated certs. */
  private List<X509Certificate> cleanChain(X509Certificate[] chain) throws CertificateException {
    X509Certificate[] anchors = mSystemTrustManager.getAcceptedIssuers();
    List<X509Certificate> clean = new ArrayList<>();
    X509Certificate current = chain[0];
    clean.add(current);
    while (true) {
      // Anchors are tried before the chain's own certificates, so the path ends at the first
      // certificate that a trusted root signed.
      X509Certificate anchor = findIssuer(current, anchors);
      if (anchor != null) {
        // A leaf that is itself a self-signed trusted root finds itself as its anchor and is not
        // added twice.
        if (!anchor.equals(current)) {
          clean.add(anchor);
        }
        return clean;
      }
      X509Certificate next = findIssuer(current, chain);
      // The contains check ends cycles: for example, a self-signed certificate that is not an
      // anchor finds itself as its issuer and is rejected instead of looping forever.
      if (next == null || clean.contains(next)) {
        throw new CertificateException("Chain does not lead to a trusted root");
      }
      clean.add(next);
      current = next;
    }
  }

  private static @Nullable X509Certificate findIssuer(
      X509Certificate certificate, X509Certificate[] candidates) {
    for (X509Certificate candidate : candidates) {
      if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
        try {
          // A matching subject name alone could belong to a different key, so the signature must
          // verify against the candidate's public key.
          certificate.verify(candidate.getPublicKey());
          return candidate;
        } catch (GeneralSecurityException e) {
          // Not the signer; keep looking.
        }
      }
    }
    return null;
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return mSystemTrustManager.getAcceptedIssuers();
  }

  protected void checkPinTrustWithCleanChain(List<X509Certificate> cleanChain)
      throws CertificateException {
    long now = mTimeSupplier.currentTimeMillis();
    // With build time T, pinning is skipped once now exceeds T + PINNING_EXPIRATION_MS; now / 1000
    // turns milliseconds into the seconds of the Unix timestamp.
    if (now > mAppBuildTimeInMs + CertificatePinningData.PINNING_EXPIRATION_MS
        || now / 1000L > CertificatePinningData.PINNING_EXPIRATION_UNIX_TIMESTAMP) {
      return;
    }
    try {
      // digest() resets the MessageDigest after each call, so one instance serves every
      // certificate.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      for (X509Certificate certificate : cleanChain) {
        // The pin is the Base64 of the SHA-256 of the key's X.509 SubjectPublicKeyInfo encoding,
        // without line breaks.
        String pin =
            Base64.encodeToString(
                digest.digest(certificate.getPublicKey().getEncoded()), Base64.NO_WRAP);
        // One match anywhere on the path is enough: leaf, intermediate or root.
        if (Arrays.asList(CertificatePinningData.FB_CERT_SHA256_PINS).contains(pin)
            || Arrays.asList(CertificatePinningData.FB_INTERNAL_CERT_SHA256_PINS).contains(pin)) {
          return;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new CertificateException(e);
    }
    throw new CertificateException("No certificate of the chain matches a pin");
  }
}
