package com.facebook.gl.exceptions;

import android.opengl.EGL14;

import com.facebook.infer.annotation.Nullsafe;

/**
 * #BadMatch Arguments are inconsistent.
 * For example, there is a mismatch either between the contexts and surfaces to be bound together, or between the buffers to be rendered to and the frame buffer configuration of the context.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class EglBadMatchException extends GlException {
  /**
   * Fixed code EGL_BAD_MATCH; only the message can say which pairing of context, surface or config
   * disagreed.
   */
  public EglBadMatchException(String errString) {
    super(EGL14.EGL_BAD_MATCH, errString);
  }
}
