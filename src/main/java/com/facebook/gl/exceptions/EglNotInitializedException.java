package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/** #NotInitialized EGL is not initialized, or could not be initialized, for the specified display. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglNotInitializedException extends GlException {
  /**
   * Fixes the code to EGL_NOT_INITIALIZED; the caller supplies all descriptive text.
   */
  public EglNotInitializedException(String errString) {
    super(EGL14.EGL_NOT_INITIALIZED, errString);
  }
}
