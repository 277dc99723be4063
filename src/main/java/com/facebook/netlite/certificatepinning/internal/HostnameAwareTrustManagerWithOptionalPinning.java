package com.facebook.netlite.certificatepinning.internal;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** A trust manager that validates a chain for the peer's host name, optionally without pins. */
public interface HostnameAwareTrustManagerWithOptionalPinning extends TrustManagerWithOptionalPinning {
  void checkServerTrustedUsingPeerHostName(X509Certificate[] chain, String authType, String host)
      throws CertificateException;

  void checkServerTrustedUsingPeerHostNameWithOptionalPinning(
      X509Certificate[] chain, String authType, String host, boolean enforcePinning)
      throws CertificateException;
}
