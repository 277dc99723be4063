/*
 * Adds file-read reporting to a CountingInputStream that wraps a caller-supplied stream. The
 * parent's ioCounter byte count goes to an IonicStreamCounter when the parent signals success or
 * failure.
 */
package com.facebook.storage.ionic;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.storage.common.streams.CountingInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Wrapper around a CountingInputStream for signalling stream operations. */
@Deprecated
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IonicInputStream extends CountingInputStream {
  private final IonicStreamCounter mCounter;

  IonicInputStream(File file, InputStream base) {
    super(base);
    mCounter = new IonicStreamCounter(file, IonicStreamCounter.OPERATION_READ);
  }

  @Override
  protected void onSuccess() {
    super.onSuccess();
    mCounter.onFinish(ioCounter, true);
  }

  @Override
  protected void onFailure(IOException e) throws IOException {
    // The stat is sent before delegating, because super.onFailure is declared to throw.
    mCounter.onFinish(ioCounter, false);
    super.onFailure(e);
  }
}
