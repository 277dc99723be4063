package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * #BadAlloc EGL failed to allocate resources for the requested operation.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadAllocException extends GlException {
  /**
   * Carries EGL_BAD_ALLOC; getLastErrorCode() returns this fixed value.
   */
  public EglBadAllocException(String errString) {
    super(EGL14.EGL_BAD_ALLOC, errString);
  }
}
