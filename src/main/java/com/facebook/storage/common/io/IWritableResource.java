package com.facebook.storage.common.io;

import android.net.Uri;

import com.facebook.infer.annotation.Nullsafe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * Interface for objects that contain a writable resource.
 *
 * @see IReadableResource
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface IWritableResource {

  /**
   * Gets an URI that can be used to write to the resource.
   *
   * <p>May return null.
   */
  @Nullable
  Uri getUri();

  /** Gets a writeable stream into this resource. */
  OutputStream getWritableStream() throws IOException;

  /** Commits the written data into the underlying resource. */
  void commitWrite() throws IOException;

  /** Writes the stream into the resource. */
  void writeFromStream(InputStream inputStream) throws IOException;

  /** Writes the given byte array into the resource. */
  void writeFromBytes(byte[] bytes) throws IOException;

  /** Sets access and modification times of the resource. */
  void setTimes(final Long newTimes) throws Exception;
}
