package com.facebook.gl.exceptions;

import android.opengl.GLES20;

import com.facebook.infer.annotation.Nullsafe;

// {@link javax.microedition.khronos.opengles.GL10#GL_OUT_OF_MEMORY}
// If there is not enough memory left to execute a command,
// the state of the GL is undefined, except for the state of the error flags.
@Nullsafe(Nullsafe.Mode.LOCAL)
public class GlOutOfMemoryException extends GlException {

  /**
   * Unlike the other GL errors, GL state is undefined afterwards, not merely unchanged.
   */
  public GlOutOfMemoryException(String errString) {
    super(GLES20.GL_OUT_OF_MEMORY, errString);
  }
  
}
