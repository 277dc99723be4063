/*
 * Builds the parent's pinning SSL context factory and, when sandbox mode is requested, replaces
 * the first trust manager with a sandbox wrapper around it. The two-argument constructor turns the
 * socket-based hostname-aware API on by default.
 */
package com.facebook.netlite.sandbox.certificatepinning;

import android.os.Build;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.netlite.certificatepinning.FbPinningSSLContextFactory;
import com.facebook.netlite.certificatepinning.HostnameAwareX509TrustManager;
import com.facebook.netlite.sandbox.certificatepinning.internal.SandboxHostnameAwareExtendedPinningTrustManager;
import com.facebook.netlite.sandbox.certificatepinning.internal.SandboxHostnameAwarePinningTrustManager;
import com.facebook.netlite.sandbox.certificatepinning.internal.SandboxTrustManager;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class FbPinningSSLContextFactoryWithSandbox extends FbPinningSSLContextFactory {
    public FbPinningSSLContextFactoryWithSandbox(
            long appBuildTimeInMs, boolean enableSandbox) {
        this(appBuildTimeInMs, true, enableSandbox);
    }

    public FbPinningSSLContextFactoryWithSandbox(
            long appBuildTimeInMs,
            boolean useSocketBasedHostnameAwareAPI,
            boolean enableSandbox) {
        super(appBuildTimeInMs, useSocketBasedHostnameAwareAPI);
        if (enableSandbox) {
            // Runs after the super constructor returns because it reads and overwrites
            // mTrustManagers[0]; only that entry is replaced.
            enableSandbox(useSocketBasedHostnameAwareAPI);
        }
    }

    private void enableSandbox(boolean useSocketBasedHostnameAwareAPI) {
        // The wrapper is chosen by platform level: with the socket-based flag on API 24 or later
        // it is the extended wrapper, else on API 17 or later it is the hostname-aware wrapper,
        // else the plain one. For example, the flag set to false on API 26 picks
        // SandboxHostnameAwarePinningTrustManager. Both hostname-aware paths cast the existing
        // entry and throw ClassCastException if it is not a HostnameAwareX509TrustManager.
        mTrustManagers[0] = useSocketBasedHostnameAwareAPI && (Build.VERSION.SDK_INT >= 24) ?
                new SandboxHostnameAwareExtendedPinningTrustManager(
                        (HostnameAwareX509TrustManager) mTrustManagers[0]) :
                (Build.VERSION.SDK_INT >= 17 ?
                        new SandboxHostnameAwarePinningTrustManager(
                                (HostnameAwareX509TrustManager) mTrustManagers[0]) :
                        new SandboxTrustManager(mTrustManagers[0]));
    }
}
