package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * #BadDisplay An invalid EGL display was specified.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadDisplayException extends GlException {
  /**
   * Always tags the exception with EGL_BAD_DISPLAY; only the message varies.
   */
  public EglBadDisplayException(String errString) {
    super(EGL14.EGL_BAD_DISPLAY, errString);
  }
}
