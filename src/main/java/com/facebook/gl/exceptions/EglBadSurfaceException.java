package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * #BadSurface An invalid EGL surface was specified.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadSurfaceException extends GlException {
  /**
   * Always tags the exception with EGL_BAD_SURFACE; only the message varies.
   */
  public EglBadSurfaceException(String errString) {
    super(EGL14.EGL_BAD_SURFACE, errString);
  }
}
