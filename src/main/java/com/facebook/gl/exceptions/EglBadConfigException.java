package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/** #BadConfig An EGLConfig argument does not name a valid EGL frame buffer configuration. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadConfigException extends GlException {
  /**
   * Fixes the code to EGL_BAD_CONFIG; the caller supplies all descriptive text.
   */
  public EglBadConfigException(String errString) {
    super(EGL14.EGL_BAD_CONFIG, errString);
  }
}
