package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * #EglContextLost A power management event has occurred. The application must destroy all contexts and reinitialise OpenGL ES state and objects to continue rendering.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglContextLostException extends GlException {
  /**
   * Fixed code EGL_CONTEXT_LOST; GL objects tied to the lost contexts must be recreated too.
   */
  public EglContextLostException(String errString) {
    super(EGL14.EGL_CONTEXT_LOST, errString);
  }
}
