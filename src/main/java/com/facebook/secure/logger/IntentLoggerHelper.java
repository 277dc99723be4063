package com.facebook.secure.logger;

import android.content.Context;
import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/**
 * Utility class to log usage of Intent's.
 *
 * Call:
 *  1. {@link #logIntent(Object, Context, Intent)}
 *  2. {@code logger.add(myIntentLogger)}
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class IntentLoggerHelper {

  /**
   * Shared by the whole process and empty at first, so logIntent here does nothing until a logger
   * is added.
   */
  public static final CompositeIntentLogger logger = new CompositeIntentLogger();

  /**
   * Logs the endpoint name, built from the package name and the handling class name.
   *
   * @param receiver The instance that is handling this {@link Intent} invocation, or null to use the context
   * @param context The Context in which the Intent was handled.
   * @param intent The Intent that is being logged
   */
  public static void logIntent(
          @Nullable Object receiver,
          Context context,
          Intent intent) {
    // The endpoint name is the package name, '/', then the fully qualified class of the receiver,
    // or of the context when the receiver is null.
    Object hostInstance = receiver != null ? receiver : context;
    logger.logIntent(
            context.getPackageName() + '/' + hostInstance.getClass().getName(),
            intent);
  }
}
