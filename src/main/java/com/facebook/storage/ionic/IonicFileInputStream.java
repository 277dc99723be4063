/*
 * Reads a file like FileInputStream while counting the bytes each read returns, then reports that
 * count and a success flag through an IonicStreamCounter. Reaching end of stream or closing
 * reports success. Any IOException reports failure and is rethrown. Only the first report per
 * stream reaches the app, because the counter stops reporting after it notifies once.
 */
package com.facebook.storage.ionic;

import android.annotation.SuppressLint;

import com.facebook.infer.annotation.Nullsafe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class IonicFileInputStream extends FileInputStream {

  private final IonicStreamCounter mCounter;
  /** Records number of bytes read through this stream. */
  protected long mIOCounter = 0;

  IonicFileInputStream(File path) throws FileNotFoundException {
    super(path);
    // Whether this stream is reported at all is fixed here, from the connection's reporting state
    // at construction time.
    mCounter = new IonicStreamCounter(path, IonicStreamCounter.OPERATION_READ);
  }

  @Override
  public int read(byte[] b) throws IOException {
    try {
      int readBytesCount = super.read(b);
      if (readBytesCount != -1) {
        mIOCounter += readBytesCount;
      } else {
        // End of stream counts as success. A later close() calls onSuccess again, but the counter
        // ignores every call after its first notification.
        onSuccess();
      }
      return readBytesCount;
    } catch (IOException io) {
      onFailure(io);
    }

    // Never reached, because onFailure always throws.
    return -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    try {
      int readBytesCount = super.read(b, off, len);
      if (readBytesCount != -1) {
        mIOCounter += readBytesCount;
      } else {
        onSuccess();
      }
      return readBytesCount;
    } catch (IOException io) {
      onFailure(io);
    }

    return -1;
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
  public int read() throws IOException {
    try {
      int readByteValue = super.read();
      if (readByteValue != -1) {
        mIOCounter++;
      } else {
        onSuccess();
      }
      return readByteValue;
    } catch (IOException io) {
      onFailure(io);
    }

    return -1;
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
