package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * #BadNativePixmap A NativePixmapType operand of eglCreatePixmapSurface does not refer to a 
 * valid pixmap on the same display as the supplied EGLDisplay handle, or its pixel size or format is not compatible with the frame buffer configuration specified by the EGL_BUFFER_SIZE, EGL_DEPTH_SIZE and/or EGL_STENCIL_SIZE attributes.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadNativePixmapException extends GlException {
  /**
   * Fixed code EGL_BAD_NATIVE_PIXMAP; the code cannot tell an invalid pixmap from an incompatible
   * format, so the message must.
   */
  public EglBadNativePixmapException(String errString) {
    super(EGL14.EGL_BAD_NATIVE_PIXMAP, errString);
  }
}
