package com.facebook.storage.ionic;

import android.text.TextUtils;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Random;

import javax.annotation.Nullable;

/**
 * Lets the calling application register a callback that receives stats about sampled file I/O
 * operations.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IonicFileAppConnection {
  // Callbacks to notify
  @Nullable private static IonicFileAppConnection.Callback sActionCallback;
  private static volatile boolean sEnabled = false;
  private static volatile long sSampleRate;
  // Provide fast random number generation for sampling
  private static final Random sRandom = new Random();

  static {
    sActionCallback = null;
  }

  /**
   * Take a {@link IonicStreamCounter.Stat} and run the action on it.
   *
   * <p>The action is defined by the calling application.
   */
  public static void notify(IonicStreamCounter.Stat stat) {
    // Exit early if we don't have callbacks
    if (!sEnabled || (stat.mPath == null || TextUtils.isEmpty(stat.mPath.getPath()))) {
      // Stats with a null or empty path are dropped.
      return;
    }

    // Read once into a local so a concurrent clear between the check and the call cannot leave it
    // null.
    Callback callback = sActionCallback;
    if (callback == null) {
      return;
    }

    callback.onNotify(stat);
  }

  /** Set an notify callback. Pass null to clear. */
  public static void setNotifyCallback(long sampleRate, @Nullable IonicFileAppConnection.Callback
      cb) {
    if (cb == null) {
      sActionCallback = null;
      sEnabled = false;
    } else {
      // Clearing leaves the old rate stored; sEnabled false still blocks sampling.
      sSampleRate = sampleRate;
      sActionCallback = cb;
      sEnabled = true;
    }
  }

  /**
   * Check sample scale value before considering feature currently enabled.
   *
   * @return Whether this I/O operation should be tracked
   */
  public static boolean isRandomlyEnabledForSampleRate() {
    // A rate of zero or below disables sampling and avoids a modulo by zero.
    if (sSampleRate <= 0) {
      return false;
    }

    // With a rate of 100, about one call in 100 gives remainder zero and is tracked.
    return ((sRandom.nextInt() % sSampleRate) == 0) && isReportingEnabled();
  }

  public static boolean isReportingEnabled() {
    return sEnabled;
  }

  public interface Callback {
    /** On notify */
    void onNotify(IonicStreamCounter.Stat stat);
  }
}
