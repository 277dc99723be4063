package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * BadNativeWindow A NativeWindowType operand of <code>eglCreateWindowSurface</code> does not refer to a valid window on the same display as the supplied EGLDisplay handle, or its pixel format is not compatible with the frame buffer configuration specified by the EGL_BUFFER_SIZE, EGL_DEPTH_SIZE and/or EGL_STENCIL_SIZE attributes.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadNativeWindowException extends GlException {
  /**
   * Fixed code EGL_BAD_NATIVE_WINDOW; the code cannot tell an invalid window from an incompatible
   * format, so the message must.
   */
  public EglBadNativeWindowException(String errString) {
    super(EGL14.EGL_BAD_NATIVE_WINDOW, errString);
  }
}
