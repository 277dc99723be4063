package com.facebook.netlite.certificatepinning.internal;

import android.net.http.X509TrustManagerExtensions;

import com.facebook.infer.annotation.Nullsafe;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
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
  private final X509TrustManagerExtensions mTrustManagerExtensions;

  public FbHostnameAwareExtendedTrustManager(long appBuildTimeInMs) {
    mPinningTrustManager = new FbPinningTrustManager(appBuildTimeInMs);
    mSystemTrustManager = (X509ExtendedTrustManager) mPinningTrustManager.mSystemTrustManager;
    mTrustManagerExtensions = new X509TrustManagerExtensions(mSystemTrustManager);
  }

  private static String getPeerHost(Socket socket) {
    if (socket instanceof SSLSocket) {
      SSLSession session = ((SSLSocket) socket).getHandshakeSession();
      if (session != null) {
        return session.getPeerHost();
      }
    }
    return null;
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException {
    mSystemTrustManager.checkServerTrusted(chain, authType, socket);
    List<X509Certificate> cleanChain =
        mTrustManagerExtensions.checkServerTrusted(chain, authType, getPeerHost(socket));
    mPinningTrustManager.checkPinTrustWithCleanChain(cleanChain);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException {
    mSystemTrustManager.checkServerTrusted(chain, authType, engine);
    List<X509Certificate> cleanChain =
        mTrustManagerExtensions.checkServerTrusted(
            chain, authType, engine != null ? engine.getPeerHost() : null);
    mPinningTrustManager.checkPinTrustWithCleanChain(cleanChain);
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
