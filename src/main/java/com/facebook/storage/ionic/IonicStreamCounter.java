package com.facebook.storage.ionic;

import com.facebook.infer.annotation.Nullsafe;

import java.io.File;

import javax.annotation.Nullable;

/** Tracks file I/O operations on {@link File} instances and reports results. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IonicStreamCounter {

  /**
   * Stored in Stat.mOperationType.
   */
  public static final int OPERATION_READ = 0;
  public static final int OPERATION_WRITE = 1;

  /**
   * Stores stat about an I/O operation stream.
   *
   * <p>It is the responsibility of implementers to transmit these stats however they wish.
   */
  public static class Stat {
    /** Path of the {@link File} being monitored. */
    public final File mPath;
    /** Type of I/O operation: {@link #OPERATION_READ} or {@link #OPERATION_WRITE}. */
    public final int mOperationType;
    /** Time since epoch that the I/O operation began. */
    public final long mTimestampMs;
    /** Start time of this I/O operation (calculated by {@link System#nanoTime()}). */
    public final long mTimestampStartNs;
    /** End time of this I/O operation (calculated by {@link System#nanoTime()}). */
    public long mTimestampConclusionNs;
    /** Count of total number of bytes read or written. */
    public long mIOBytes;
    /** Whether the operation was successful. */
    public boolean mSuccess;

    /**
     * mTimestampMs is wall-clock time; the nano fields only measure duration. For example a start
     * of 1,000,000 ns and a conclusion of 3,500,000 ns give 2.5 ms.
     */
    public Stat(File path, int operationType) {
      this.mPath = path;
      this.mOperationType = operationType;
      this.mTimestampMs = System.currentTimeMillis();
      this.mTimestampStartNs = System.nanoTime();
      // Initialize successful end time and IO bytes, override later if needed.
      this.mTimestampConclusionNs = mTimestampStartNs;
      this.mIOBytes = 0;
      this.mSuccess = true;
    }

    public void setIOBytes(long ioBytes) {
      mIOBytes = ioBytes;
    }

    public void markStatus(boolean success) {
      this.mSuccess = success;
    }

    public void markEnd() {
      this.mTimestampConclusionNs = System.nanoTime();
    }
  };

  // Sampling
  private boolean mShouldReport;
  // Data to be collected
  private final @Nullable Stat mStat;

  public IonicStreamCounter(File path, int operationType) {
    // Decided once at construction; no Stat is allocated while disabled, and enabling later does
    // not start tracking this stream.
    mShouldReport = IonicFileAppConnection.isReportingEnabled();
    mStat = mShouldReport ? new Stat(path, operationType) : null;
  }

  protected void onFinish(long numBytes, boolean success) {
    if (!mShouldReport || mStat == null) {
      return;
    }

    // numBytes replaces the stored count rather than adding to it.
    mStat.setIOBytes(numBytes);
    mStat.markStatus(success);
    mStat.markEnd();
    notifyFinished();
  }

  private synchronized void notifyFinished() {
    if (!mShouldReport || mStat == null) {
      return;
    }

    IonicFileAppConnection.notify(mStat);
    // Clearing the flag makes every later onFinish return early, so each counter reports at most
    // once.
    mShouldReport = false;
  }
}
