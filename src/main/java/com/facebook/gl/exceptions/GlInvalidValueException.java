package com.facebook.gl.exceptions;

import android.opengl.GLES20;

import com.facebook.infer.annotation.Nullsafe;

// {@link javax.microedition.khronos.opengles.GL10#GL_INVALID_VALUE}
// If a numeric argument is out of range, 
// the offending command is ignored and has no other side effect than to set the error flag.
@Nullsafe(Nullsafe.Mode.LOCAL)
public class GlInvalidValueException extends GlException {

  /**
   * Fixed code GL_INVALID_VALUE; the rejected command changed nothing except the error flag.
   */
  public GlInvalidValueException(String errString) {
    super(GLES20.GL_INVALID_VALUE, errString);
  }
  
}
