package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * #BadCurrentSurface The current surface of the calling thread is no longer valid.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadCurrentSurfaceException extends GlException {
  /**
   * Fixes the code to EGL_BAD_CURRENT_SURFACE; the caller supplies all descriptive text.
   */
  public EglBadCurrentSurfaceException(String errString) {
    super(EGL14.EGL_BAD_CURRENT_SURFACE, errString);
  }
}
