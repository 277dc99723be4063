package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * #BadParameter One or more argument values are invalid.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadParameterException extends GlException {
  /**
   * Always tags the exception with EGL_BAD_PARAMETER; only the message varies.
   */
  public EglBadParameterException(String errString) {
    super(EGL14.EGL_BAD_PARAMETER, errString);
  }
}
