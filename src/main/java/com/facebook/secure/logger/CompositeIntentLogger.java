package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A class that houses multiple {@link IntentLogger}s.
 *
 * This allow the client to add multiple loggers that all get called when
 * the usage should be logged
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class CompositeIntentLogger extends IntentLoggerBase {

  private final List<IntentLogger> mIntentLoggers =
      Collections.synchronizedList(new ArrayList<IntentLogger>());

  /* package */ CompositeIntentLogger() { }

  /**
   * Returns this for chaining. Duplicates are kept and each copy is called.
   */
  public CompositeIntentLogger add(IntentLogger logger) {
    mIntentLoggers.add(logger);
    return this;
  }

  public void reset() {
    mIntentLoggers.clear();
  }

  @Override
  public void logIntent(
          String endpointName,
          @Nullable String subEndpointName,
          @Nullable String status,
          @Nullable Intent intent) {
    // Runs in insertion order, and an exception from one logger skips the rest. Calls through the
    // two-argument overload arrive here with null sub-endpoint and status.
    for(IntentLogger mIntentLogger : new ArrayList<IntentLogger>(mIntentLoggers)) {
      mIntentLogger.logIntent(
          endpointName,
          subEndpointName,
          status,
          intent);
    }
  }
}
