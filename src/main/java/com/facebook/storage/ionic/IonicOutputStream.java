/*
 * Adds file-write reporting to a CountingOutputStream that wraps a caller-supplied stream. The
 * parent's ioCounter goes to an IonicStreamCounter when the parent signals success or failure.
 */
package com.facebook.storage.ionic;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.storage.common.streams.CountingOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Wrapper around a CountingOutputStream for signalling stream operations. */
@Deprecated
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IonicOutputStream extends CountingOutputStream {

  private final IonicStreamCounter mCounter;

  IonicOutputStream(File path, OutputStream base) {
    super(base);
    mCounter = new IonicStreamCounter(path, IonicStreamCounter.OPERATION_WRITE);
  }

  @Override
  protected void onSuccess() {
    super.onSuccess();
    mCounter.onFinish(ioCounter, true);
  }

  @Override
  protected void onFailure(IOException e) throws IOException {
    // Reporting comes first because super.onFailure is declared to throw, and a throw there would
    // skip the report.
    mCounter.onFinish(ioCounter, false);
    super.onFailure(e);
  }
}
