package com.facebook.storage.common.io;

import android.net.Uri;

import com.facebook.infer.annotation.Nullsafe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * Interface for objects that contain a readable resource - binary data that can be read.
 *
 * @see IWritableResource
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface IReadableResource {

  /**
   * Gets an URI that can be used to load the resource.
   *
   * <p>May return null.
   */
  @Nullable
  Uri getUri();

  /** Returns whether the resource is readable or not. */
  boolean isReadable();

  /** Returns a readable stream for the object. */
  InputStream getReadableStream() throws IOException;

  /** Reads the resource's stream into an output stream. */
  void readIntoStream(OutputStream stream) throws IOException;

  /**
   * Reads the resource's stream into a byte array.
   *
   * @return the read byte array
   */
  byte[] readBytes() throws IOException;
}
