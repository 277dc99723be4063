package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/** #BadContext An invalid EGL rendering context was specified. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadContextException extends GlException {
  /**
   * Always tags the exception with EGL_BAD_CONTEXT; only the message varies.
   */
  public EglBadContextException(String errString) {
    super(EGL14.EGL_BAD_CONTEXT, errString);
  }
}
