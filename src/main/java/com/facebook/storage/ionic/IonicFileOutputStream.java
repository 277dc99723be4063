/*
 * Writes a file like FileOutputStream while counting the bytes passed to each write. The count is
 * reported through an IonicStreamCounter when the stream closes, or when any write, flush or close
 * throws. A failure is reported before the exception is rethrown to the caller. Only the first
 * report per stream reaches the app.
 */
package com.facebook.storage.ionic;

import android.annotation.SuppressLint;

import com.facebook.infer.annotation.Nullsafe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class IonicFileOutputStream extends FileOutputStream {

  private final IonicStreamCounter mCounter;
  /** Records number of bytes written through this stream. */
  protected long mIOCounter = 0;

  /**
   * Every constructor ends in the File-and-append form, and without append the file is truncated
   * on open.
   */
  IonicFileOutputStream(String name) throws FileNotFoundException {
    this(new File(name), false);
  }

  IonicFileOutputStream(String name, boolean append) throws FileNotFoundException {
    this(new File(name), append);
  }

  IonicFileOutputStream(File path) throws FileNotFoundException {
    this(path, false);
  }

  IonicFileOutputStream(File path, boolean append) throws FileNotFoundException {
    super(path, append);
    mCounter = new IonicStreamCounter(path, IonicStreamCounter.OPERATION_WRITE);
  }

  @Override
  public void write(byte[] b) throws IOException {
    try {
      super.write(b);
      // The count grows only after super.write returns, so a failed write adds nothing. For
      // example, writing 10 bytes and then 5 bytes and then closing reports 15.
      mIOCounter += b.length;
    } catch (IOException io) {
      onFailure(io);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    try {
      super.write(b, off, len);
      mIOCounter += len;
    } catch (IOException io) {
      onFailure(io);
    }
  }

  @Override
  public void flush() throws IOException {
    try {
      // Flush adds no bytes. A failure here reports whatever was written so far.
      super.flush();
    } catch (IOException io) {
      onFailure(io);
    }
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
      onSuccess();
    } catch (IOException io) {
      onFailure(io);
    }
  }

  @Override
  public void write(int i) throws IOException {
    try {
      super.write(i);
      mIOCounter++;
    } catch (IOException io) {
      onFailure(io);
    }
  }

  protected void onSuccess() {
    mCounter.onFinish(mIOCounter, true);
  }

  @SuppressLint("RethrownThrowableArgument") // Expose exception to caller
  protected void onFailure(IOException io) throws IOException {
    mCounter.onFinish(mIOCounter, false);
    throw io;
  }
}
