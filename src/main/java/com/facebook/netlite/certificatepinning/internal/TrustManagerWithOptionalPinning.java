package com.facebook.netlite.certificatepinning.internal;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * An X509 Trust manager that can optionally not enforce pinning.
 */
public interface TrustManagerWithOptionalPinning extends X509TrustManager {
  /**
   * Passing false for enforcePinning lets the chain be accepted without a pin match.
   */
  void checkServerTrustedWithOptionalPinning(
          X509Certificate[] certificateChain, String authType, boolean enforcePinning)
          throws CertificateException;
}
