package com.facebook.storage.common.streams;

import com.facebook.infer.annotation.Nullsafe;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and counts the bytes read through it. The end of the stream or its close is
 * signalled to {@link #onSuccess()}, an I/O error to {@link #onFailure(IOException)}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class CountingInputStream extends FilterInputStream {
  /** Records number of bytes read through this stream. */
  protected long ioCounter = 0;

  public CountingInputStream(InputStream base) {
    super(base);
  }

  @Override
  public int read() throws IOException {
    try {
      int readByteValue = super.read();
      if (readByteValue != -1) {
        ioCounter++;
      } else {
        onSuccess();
      }
      return readByteValue;
    } catch (IOException io) {
      onFailure(io);
    }
    return -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    try {
      int readBytesCount = super.read(b, off, len);
      if (readBytesCount != -1) {
        ioCounter += readBytesCount;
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

  protected void onSuccess() {}

  /** Rethrows the error to the caller. */
  protected void onFailure(IOException e) throws IOException {
    throw e;
  }
}
