package com.facebook.secure.logger;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nonnull;

/** Logs a call of a content provider's endpoint, with the caller when it is known. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface ContentProviderLogger {

  void logUsage(
      @Nonnull String endpointName,
      @Nonnull String method,
      @Nonnull String callerIdentity,
      @Nonnull String callerPackageName,
      @Nonnull Context context);

  void logUsage(@Nonnull String endpointName, @Nonnull String method, @Nonnull Context context);
}
