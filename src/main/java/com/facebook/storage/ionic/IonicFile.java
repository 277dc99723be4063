package com.facebook.storage.ionic;

import android.net.Uri;
import android.os.Build;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.storage.common.io.IReadableResource;
import com.facebook.storage.common.io.IWritableResource;
import com.facebook.storage.common.io.StreamHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;

import javax.annotation.Nullable;

/**
 * Subclass of {@link File} that implements {@link IReadableResource} and {@link IWritableResource}
 * with streams on the local filesystem.
 *
 * <p>Streams are created by {@link IonicIOStreamFactory}, which may wrap them to track I/O
 * operations for the calling application (via {@link IonicFileAppConnection}).
 *
 * @see IonicFileAppConnection
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IonicFile extends File implements IReadableResource, IWritableResource {

  /**
   * Create an IonicFile instance from an ordinary {@code File}. Useful for switching to accessor
   * methods to perform IO.
   */
  public static IonicFile fromFile(File file) {
    // An existing IonicFile is returned as is, not copied.
    return file instanceof IonicFile ? (IonicFile) file : new IonicFile(file);
  }

  /**
   * Obtain a {@code byte[]} representation of an {@link IonicFile}.
   *
   * <p>It is recommended to use {@link IonicFile#readBytes()} directly on an {@link IonicFile}.
   * This method is provided to help obtain a byte[] of a file by force in situations where the
   * visibility of the file is not known.</p>
   */
  public static byte[] readFile(File file) throws IOException {
    return fromFile(file).readBytes();
  }

  /**
   * Write a byte[] to an {@link IonicFile}.
   *
   * <p>It is recommended to use {@link IonicFile#writeFromBytes(byte[])} directly on an {@link
   * IonicFile}. This method is provided to help write to a file by force in situations where the
   * visibility of the file is not known.
   */
  public static void writeToFile(File file, byte[] bytes) throws IOException {
    fromFile(file).writeFromBytes(bytes);
  }

  public IonicFile(String path) {
    super(path);
  }

  public IonicFile(File file) {
    // Only the path is carried over; no other state of the given File is kept.
    super(file.getPath());
  }

  public IonicFile(@Nullable File parent, String child) {
    super(parent, child);
  }

  public IonicFile(String parent, String child) {
    super(parent, child);
  }

  // region Reads

  @Override
  public InputStream getReadableStream() throws IOException {
    // Each call opens a new stream that the caller must close; the factory decides per stream
    // whether it is tracked.
    return IonicIOStreamFactory.createInputStream(this);
  }

  /** Returns a {@link BufferedInputStream} wrapping the resource stream. */
  public BufferedInputStream getBufferedReadableStream() throws IOException {
    return new BufferedInputStream(getReadableStream());
  }

  /** Creates a new {@link InputStreamReader} to read from the given resource. */
  public InputStreamReader getReader() throws IOException {
    return new InputStreamReader(getReadableStream());
  }

  @Override
  public void readIntoStream(OutputStream stream) throws IOException {
    // Only the file stream is closed; the caller's stream is left open and unflushed.
    try (InputStream inputStream = getReadableStream()) {
      StreamHelper.copyStream(inputStream, stream);
    }
  }

  @Override
  public byte[] readBytes() throws IOException {
    try (InputStream inputStream = getReadableStream()) {
      return StreamHelper.readStream(inputStream);
    }
  }

  /** Reads the stream into a string. */
  public String readAsString() throws IOException {
    // Decoded with the platform default charset.
    try (BufferedInputStream inputStream = getBufferedReadableStream()) {
      return StreamHelper.readStreamToString(inputStream);
    }
  }

  @Override
  public boolean isReadable() {
    // Only regular files count as readable; directories and missing paths return false.
    return this.isFile();
  }

  // endregion

  // region Writes

  /** Creates an {@link OutputStream}. */
  @Override
  public OutputStream getWritableStream() throws IOException {
    // Opened without append, so existing content is truncated.
    return IonicIOStreamFactory.createOutputStream(this);
  }

  /** Creates a non-synchronized {@link BufferedOutputStream} which wraps the resource stream. */
  public BufferedOutputStream getBufferedWritableStream() throws IOException {
    return new BufferedOutputStream(getWritableStream());
  }

  /** Creates an {@link OutputStreamWriter} to write to the resource stream. */
  public OutputStreamWriter getWriter() throws IOException {
    return new OutputStreamWriter(getWritableStream());
  }

  @Override
  public void writeFromStream(InputStream inputStream) throws IOException {
    // The given input stream is left open for the caller.
    try (OutputStream outputStream = getWritableStream()) {
      StreamHelper.copyStream(inputStream, outputStream);
    }
  }

  @Override
  public void writeFromBytes(byte[] bytes) throws IOException {
    try (OutputStream outputStream = getWritableStream()) {
      outputStream.write(bytes);
    }
  }

  // endregion

  @Override
  public void commitWrite() throws IOException {}

  @Override
  public void setTimes(final Long newTimes) throws Exception {
    // Below API 26 java.nio.file is unavailable, so this does nothing there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // All three times get the same instant, so the order passed to setTimes does not matter. A
      // null newTimes throws NullPointerException on unboxing.
      final FileTime aTime = FileTime.fromMillis(newTimes), mTime = aTime, cTime = mTime;
      final BasicFileAttributeView attrView =
          Files.getFileAttributeView(toPath(), BasicFileAttributeView.class);

      // With no basic attribute view the times are left unchanged.
      if (attrView != null) {
        attrView.setTimes(aTime, mTime, cTime);
      }
    }
  }

  @Nullable
  @Override
  public Uri getUri() {
    return Uri.fromFile(this);
  }
}
