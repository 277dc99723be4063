package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/** #BadAttribute An unrecognized attribute or attribute value was passed in the attribute list. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadAttributeException extends GlException {
  /**
   * Fixes the code to EGL_BAD_ATTRIBUTE; the caller supplies all descriptive text.
   */
  public EglBadAttributeException(String errString) {
    super(EGL14.EGL_BAD_ATTRIBUTE, errString);
  }
}
