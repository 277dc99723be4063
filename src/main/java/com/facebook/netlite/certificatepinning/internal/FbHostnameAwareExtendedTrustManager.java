package com.facebook.netlite.certificatepinning.internal;

import com.facebook.infer.annotation.Nullsafe;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Used by FbPinningSSLContextFactory from Android N on: the platform's extended trust manager
 * validates the chain with the socket or engine (so for the peer's host), then the pins of
 * FbPinningTrustManager are checked.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class FbHostnameAwareExtendedTrustManager extends X509ExtendedTrustManager {
  private final FbPinningTrustManager mPinningTrustManager;
  private final X509ExtendedTrustManager mSystemTrustManager;

  public FbHostnameAwareExtendedTrustManager(long appBuildTimeInMs) {
    mPinningTrustManager = new FbPinningTrustManager(appBuildTimeInMs);
    mSystemTrustManager = (X509ExtendedTrustManager) mPinningTrustManager.mSystemTrustManager;
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException {
    mSystemTrustManager.checkServerTrusted(chain, authType, socket);
    mPinningTrustManager.checkPinTrustWithCleanChain(Arrays.asList(chain));
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException {
    mSystemTrustManager.checkServerTrusted(chain, authType, engine);
    mPinningTrustManager.checkPinTrustWithCleanChain(Arrays.asList(chain));
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    mPinningTrustManager.checkServerTrusted(chain, authType);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException {
    mSystemTrustManager.checkClientTrusted(chain, authType, socket);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException {
    mSystemTrustManager.checkClientTrusted(chain, authType, engine);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    mSystemTrustManager.checkClientTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return mSystemTrustManager.getAcceptedIssuers();
  }
}
