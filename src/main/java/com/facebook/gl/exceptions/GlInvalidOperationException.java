package com.facebook.gl.exceptions;

import android.opengl.GLES20;

import com.facebook.infer.annotation.Nullsafe;

// {@link javax.microedition.khronos.opengles.GL10#GL_INVALID_OPERATION}
// The specified operation is not allowed in the current state.
// The offending command is ignored and has no other side effect than to set the error flag.
@Nullsafe(Nullsafe.Mode.LOCAL)
public class GlInvalidOperationException extends GlException {

  /**
   * Fixed code GL_INVALID_OPERATION; the rejected command changed nothing except the error flag.
   */
  public GlInvalidOperationException(String errString) {
    super(GLES20.GL_INVALID_OPERATION, errString);
  }
  
}
