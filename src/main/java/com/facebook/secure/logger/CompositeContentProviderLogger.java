/*
 * Forwards each content-provider usage call to every registered logger in the order they were
 * added. A logger added twice is called twice, and reset drops all of them.
 */
package com.facebook.secure.logger;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A class that houses multiple {@link ContentProviderLogger}s.
 *
 * This allow the client to add multiple loggers that all get called when
 * the usage should be logged
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class CompositeContentProviderLogger implements ContentProviderLogger {

  private final List<ContentProviderLogger> mContentProviderLoggers =
      Collections.synchronizedList(new ArrayList<ContentProviderLogger>());

  /* package */ CompositeContentProviderLogger() { }

  public CompositeContentProviderLogger add(ContentProviderLogger logger) {
    mContentProviderLoggers.add(logger);
    return this;
  }

  /**
   * True exactly when no logger is registered, in which case both logUsage overloads do nothing.
   */
  public boolean isInactive() {
    return mContentProviderLoggers.isEmpty();
  }

  public void reset() {
    mContentProviderLoggers.clear();
  }

  @Override
  public void logUsage(
      @Nonnull String endpointName,
      @Nonnull String method,
      @Nonnull String callerIdentity,
      @Nonnull String callerPackageName,
      @Nonnull Context context) {
    // Iterates a snapshot copy, so an add or reset made during the loop, even from within a
    // logger, neither throws ConcurrentModificationException nor changes which loggers this call
    // reaches.
    for (ContentProviderLogger logger : new ArrayList<>(mContentProviderLoggers)) {
      logger.logUsage(endpointName, method, callerIdentity, callerPackageName, context);
    }
  }

  @Override
  public void logUsage(@Nonnull String endpointName, @Nonnull String method, @Nonnull Context context) {
    for (ContentProviderLogger logger : new ArrayList<>(mContentProviderLoggers)) {
      logger.logUsage(endpointName, method, context);
    }
  }
}
