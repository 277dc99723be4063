package com.facebook.netlite.certificatepinning.internal;

import android.annotation.TargetApi;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import com.facebook.infer.annotation.Nullsafe;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nullable;

import org.thoughtcrime.ssl.pinning.SystemKeyStore;

/**
 * Used by FbPinningSSLContextFactory if the Android version is supported. It is nearly identical to
 * FbPinningTrustManager, except that it exposes an alternative hostname aware way to check server
 * trust.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class FbHostnameAwarePinningTrustManager extends FbPinningTrustManager
    implements HostnameAwareTrustManagerWithOptionalPinning {
  /**
   * Wraps the inherited system trust manager, so chain validation follows the platform's
   * hostname-aware rules.
   */
  protected final X509TrustManagerExtensions trustManagerExtension;

  public FbHostnameAwarePinningTrustManager(long appBuildTimeInMs) {
    // Passes a null key store on; the superclass decides what null means.
    this(appBuildTimeInMs, null);
  }

  public FbHostnameAwarePinningTrustManager(
      long appBuildTimeInMs, @Nullable SystemKeyStore keyStore) {
    super(appBuildTimeInMs, keyStore);
    // Runs after super(), so it wraps the system trust manager the superclass holds.
    trustManagerExtension = new X509TrustManagerExtensions(mSystemTrustManager);
  }

  @Override
  public void checkServerTrustedUsingPeerHostName(
      X509Certificate[] chain, String authType, final String host) throws CertificateException {
    // Validates the chain for the given host, then checks the pins against the cleaned chain.
    List<X509Certificate> cleanChain = trustManagerExtension.checkServerTrusted(chain, authType, host);
    // Pins are matched against the chain the platform returned, not the chain the server sent.
    checkPinTrustWithCleanChain(cleanChain);
  }

  @Override
  public void checkServerTrustedUsingPeerHostNameWithOptionalPinning(
      X509Certificate[] chain, String authType, final String host, boolean enforcePinning)
      throws CertificateException {
    // Validates the chain for the given host; pins are only checked when enforcement is requested.
    List<X509Certificate> cleanChain = trustManagerExtension.checkServerTrusted(chain, authType, host);
    // With enforcement off, a chain that passes platform validation is accepted without pin
    // checks; validation failures still throw.
    if (enforcePinning) {
      checkPinTrustWithCleanChain(cleanChain);
    }
  }
}
