package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/** Logs the use of an {@link Intent} at an endpoint of the app. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface IntentLogger {

  void logIntent(String endpointName, @Nullable Intent intent);

  void logIntent(
      String endpointName,
      @Nullable String subEndpointName,
      @Nullable String status,
      @Nullable Intent intent);
}
