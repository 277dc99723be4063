package com.facebook.gl.exceptions;

import android.opengl.GLES20;

import com.facebook.infer.annotation.Nullsafe;

// {@link javax.microedition.khronos.opengles.GL10#GL_INVALID_ENUM}
// If an unacceptable value is specified for an enumerated argument, 
// the offending command is ignored and has no other side effects than 
// to set the error flag.
@Nullsafe(Nullsafe.Mode.LOCAL)
public class GlInvalidEnumException extends GlException {

  /**
   * Code comes from GLES20, though the class comment links the GL10 constant.
   */
  public GlInvalidEnumException(String errString) {
    super(GLES20.GL_INVALID_ENUM, errString);
  }
  
}
