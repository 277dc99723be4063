package com.facebook.gl.exceptions;

import android.opengl.GLES20;

import com.facebook.infer.annotation.Nullsafe;

// {@link android.opengl.GLES20#GL_INVALID_FRAMEBUFFER_OPERATION}
// If the currently bound frame buffer is not framebuffer complete
// (i.e. the return value from glCheckFramebufferStatus is not GL_FRAMEBUFFER_COMPLETE),
//  any operation that attempts to read from or write to the frame buffer will result in this error.
@Nullsafe(Nullsafe.Mode.LOCAL)
public class GlInvalidFrameBufferOperationException extends GlException {

  /**
   * Fixed code GL_INVALID_FRAMEBUFFER_OPERATION; the failing command was a read or write on an
   * incomplete frame buffer.
   */
  public GlInvalidFrameBufferOperationException(String errString) {
    super(GLES20.GL_INVALID_FRAMEBUFFER_OPERATION, errString);
  }
  
}
