/*
 * Unchecked exception pairing a message with a numeric GL or EGL error code, which each subclass
 * fixes per error kind.
 */
package com.facebook.gl.exceptions;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class GlException extends RuntimeException {

  private final int mLastErrorCode;

  public GlException(int lastErrorCode, String message) {
    super(message);
    mLastErrorCode = lastErrorCode;
  }

  public int getLastErrorCode() {
    return mLastErrorCode;
  }
}
