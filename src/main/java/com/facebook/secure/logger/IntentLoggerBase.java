package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/**
 * The abstract version of an {@link IntentLogger}.
 * This version adds a convenience overloaded method for logIntent
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class IntentLoggerBase implements IntentLogger {

  @Override
  public void logIntent(
          String endpointName,
          @Nullable Intent intent) {
    // Passes null for subEndpointName and status, so subclasses only need to handle the
    // four-argument form.
    logIntent(
        endpointName,
        null,
        null,
        intent);
  }
}
