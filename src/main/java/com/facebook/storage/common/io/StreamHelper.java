package com.facebook.storage.common.io;

import com.facebook.infer.annotation.Nullsafe;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class StreamHelper {
  /**
   * Chunk size of 4096 bytes used by copyStream for each read.
   */
  private static final int BUFFER_SIZE = 4 * 1024;

  /**
   * Reads provided input stream till EOF and returns its contents as a byte array.
   *
   * <p>Caller must close the stream.
   *
   * @param inputStream - stream to be read.
   * @return - stream contents as array.
   * @throws IOException - in case of an error
   */
  public static byte[] readStream(InputStream inputStream) throws IOException {
    // The whole stream is held in memory before the array is returned.
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    copyStream(inputStream, byteArrayOutputStream);
    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Reads the given {@link InputStream} and writes its contents to the given {@link OutputStream}.
   * Caller must close the streams.
   */
  public static void copyStream(InputStream inputStream, OutputStream outputStream)
      throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int n;
    // read returns -1 only at end of stream; a short count is written as is and the loop
    // continues. Neither stream is flushed or closed here.
    while ((n = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, n);
    }
  }

  /** Closes the given {@link Closeable}, if not null. */
  public static void closeStream(@Nullable Closeable closeable) throws IOException {
    if (closeable != null) {
      closeable.close();
    }
  }

  /**
   * Reads provided input stream till EOF and returns its contents as String.
   *
   * <p>Caller must close the stream.
   *
   * @param inputStream - stream to be read.
   * @return - stream contents as String.
   * @throws IOException - in case of an error
   */
  public static String readStreamToString(InputStream inputStream) throws IOException {
    // Bytes are decoded with the platform default charset.
    return new String(readStream(inputStream));
  }
}
