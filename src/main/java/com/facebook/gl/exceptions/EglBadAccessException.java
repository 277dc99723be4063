package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/** #BadAccess EGL cannot access a requested resource. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadAccessException extends GlException {
  /**
   * Always tags the exception with EGL_BAD_ACCESS; only the message varies.
   */
  public EglBadAccessException(String errString) {
    super(EGL14.EGL_BAD_ACCESS, errString);
  }
}
