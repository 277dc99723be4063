/*
 * Picks one pinning trust manager at construction, based on the Android SDK level and an optional
 * flag, then builds TLS contexts around it. A one-element array is shared by getTrustManager, the
 * test-time hook and create, so every context from one factory uses whatever manager sits in that
 * slot.
 */
package com.facebook.netlite.certificatepinning;

import android.annotation.SuppressLint;
import android.os.Build;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.netlite.certificatepinning.internal.FbHostnameAwareExtendedTrustManager;
import com.facebook.netlite.certificatepinning.internal.FbHostnameAwarePinningTrustManager;
import com.facebook.netlite.certificatepinning.internal.FbPinningTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Creates a TLS SSLContext backed by a certificate pinning trust manager, chosen according to the
 * Android version.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class FbPinningSSLContextFactory {
  /**
   * Sized to one so it can be passed straight to SSLContext.init; either constructor fills slot 0
   * before the factory is usable.
   */
  protected final X509TrustManager[] mTrustManagers = new X509TrustManager[1];

  public FbPinningSSLContextFactory(long appBuildTimeInMs) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mTrustManagers[0] = new FbHostnameAwareExtendedTrustManager(appBuildTimeInMs);
    } else {
      mTrustManagers[0] = new FbPinningTrustManager(appBuildTimeInMs);
    }
  }

  public FbPinningSSLContextFactory(long appBuildTimeInMs, boolean useSocketBasedHostnameAwareAPI) {
    // The extended manager needs both the flag and API 24 or higher. For example, with the flag
    // false on API 24, the second branch yields the hostname-aware pinning manager instead.
    if (useSocketBasedHostnameAwareAPI && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mTrustManagers[0] = new FbHostnameAwareExtendedTrustManager(appBuildTimeInMs);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      mTrustManagers[0] = new FbHostnameAwarePinningTrustManager(appBuildTimeInMs);
    } else {
      mTrustManagers[0] = new FbPinningTrustManager(appBuildTimeInMs);
    }
  }

  public X509TrustManager getTrustManager() {
    return mTrustManagers[0];
  }

  public void setFixedTimeForTests(long timeInMs) {
    // Does nothing when the held manager is not an FbPinningTrustManager, so the fixed time
    // silently has no effect in that case.
    if (mTrustManagers[0] instanceof FbPinningTrustManager) {
      ((FbPinningTrustManager) mTrustManagers[0]).setFixedTimeForTests(timeInMs);
    }
  }

  @SuppressLint("Parameter Not Nullable")
  public SSLContext create() throws KeyManagementException, NoSuchAlgorithmException {
    final SSLContext sslContext = SSLContext.getInstance("TLS");
    // Null key managers and a null random source leave those to the provider defaults; only trust
    // checking is replaced.
    sslContext.init(null, mTrustManagers, null);
    return sslContext;
  }
}
