package com.facebook.storage.common.streams;

import com.facebook.infer.annotation.Nullsafe;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a stream and counts the bytes written through it. Its close is signalled to
 * {@link #onSuccess()}, an I/O error to {@link #onFailure(IOException)}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class CountingOutputStream extends FilterOutputStream {
  /** Records number of bytes written through this stream. */
  protected long ioCounter = 0;

  public CountingOutputStream(OutputStream base) {
    super(base);
  }

  @Override
  public void write(int b) throws IOException {
    try {
      out.write(b);
      ioCounter++;
    } catch (IOException io) {
      onFailure(io);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    try {
      out.write(b, off, len);
      ioCounter += len;
    } catch (IOException io) {
      onFailure(io);
    }
  }

  @Override
  public void flush() throws IOException {
    try {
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

  protected void onSuccess() {}

  /** Rethrows the error to the caller. */
  protected void onFailure(IOException e) throws IOException {
    throw e;
  }
}
