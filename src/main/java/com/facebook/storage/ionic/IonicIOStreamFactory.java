/*
 * Chooses, for each stream, between a plain file stream and a byte-counting tracking stream, using
 * IonicFileAppConnection's random sampling. Each call samples on its own. With a sample rate of
 * 100, roughly one stream in a hundred is tracked. None are tracked when reporting is off or the
 * rate is zero or negative.
 */
package com.facebook.storage.ionic;

import com.facebook.infer.annotation.Nullsafe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates file streams, wrapping them in tracking streams for sampled operations when reporting is
 * enabled via {@link IonicFileAppConnection}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IonicIOStreamFactory {
  public static InputStream createInputStream(String file) throws FileNotFoundException {
    return createInputStream(new File(file));
  }

  public static InputStream createInputStream(File file) throws FileNotFoundException {
    if (IonicFileAppConnection.isRandomlyEnabledForSampleRate()) {
      return new IonicFileInputStream(file);
    }
    return new FileInputStream(file);
  }

  public static OutputStream createOutputStream(File file) throws FileNotFoundException {
    // Append defaults to false, so the file is truncated on open.
    return createOutputStream(file, false);
  }

  public static OutputStream createOutputStream(File file, boolean append)
      throws FileNotFoundException {
    if (IonicFileAppConnection.isRandomlyEnabledForSampleRate()) {
      return new IonicFileOutputStream(file, append);
    }
    return new FileOutputStream(file, append);
  }

  @Deprecated
  public static InputStream createInputStream(File file, InputStream base) {
    if (IonicFileAppConnection.isRandomlyEnabledForSampleRate()) {
      return new IonicInputStream(file, base);
    }
    // When the call is not sampled, the caller's stream is returned as is, with no wrapper around
    // it.
    return base;
  }

  @Deprecated
  public static OutputStream createOutputStream(File file, OutputStream base) {
    if (IonicFileAppConnection.isRandomlyEnabledForSampleRate()) {
      return new IonicOutputStream(file, base);
    }
    return base;
  }
}
