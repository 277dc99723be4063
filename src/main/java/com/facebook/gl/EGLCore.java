package com.facebook.gl;

import android.opengl.EGLContext;
import android.view.Surface;

import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Generic over the context type, so callers may need to cast what getEGLContext returns.
 */
public interface EGLCore<EglContext> {

  // Those flags prefixed with 'FLAG_' can be ORed together to be passed to setup()

  /*
   * Create a context to be used in MediaCodec/MediaMuxer.
   */
  int FLAG_RECORDABLE = 0x01;

  /** Try to create an EGL context of {@link #OPENGL_ES_30}. */
  int FLAG_TRY_GLES3 = 0x02;

  /** The surface EGL draws on needs to have depth buffer */
  int FLAG_NEEDS_DEPTH = 0x04;

  /* These flags are used to specify requirements on the alpha channel */
  int FLAG_NO_ALPHA = 0x08;

  // Multi-sample anti-aliasing with 4 samples.
  int FLAG_MSAA_4X = 0x10;

  // RGBA config with 10 bits per color channel and 2 bits of alpha.
  int FLAG_10_BIT_RGBA = 0x20;

  // Require support for the EGL10 surface type EGL_WINDOW_BIT.
  int FLAG_SURFACE_WINDOW_BIT = 0x80;

  // Require support for the EGL10 surface type EGL_PBUFFER_BIT.
  int FLAG_SURFACE_PBUFFER_BIT = 0x40;

  // Require Android EGL_COLORSPACE property with value of EGL_COLORSPACE_BT2020_HLG
  int FLAG_COLOR_SPACE_BT2020_HLG = 0x2000;

  // The following flags entail precise requirement on the EGLConfig caveat attribute
  int FLAG_NO_CONFIG_CAVEAT = 0x100; // EGL_NONE
  /**
   * The caveat flags are single bits like the other FLAG_ values, so any combination can be ORed
   * into one int.
   */
  int FLAG_SLOW_CONFIG_CAVEAT = 0x200; // EGL_SLOW_CONFIG
  int FLAG_NON_CONFORMANT_CONFIG_CAVEAT = 0x400; // EGL_NON_CONFORMANT_CONFIG
  int FLAG_DONT_CARE_CONFIG_CAVEAT = 0x800;
  /**
   * The window and pbuffer flags are 0x80 and 0x40, out of numeric order but still distinct bits.
   */
  int FLAG_USE_EGL_GET_ATTRIB_FOR_CAVEAT_CONFIG = 0x1000;

  // Constants of OpenGL ES project version
  int OPENGL_ES_20 = 2;
  int OPENGL_ES_30 = 3;

  /**
   * Source retention only, so the annotation is gone after compilation and does no runtime check.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface OpenGLESVersion {}

  /**
   * Build EGL context to render.
   *
   * @param configFlags the config flags used to create GLES context.
   */
  EGLCore setup(int configFlags);

  /**
   * Build EGL context to render with {@code eglSharedContext} as EGL share context.
   *
   * @param configFlags the config flags used to create GLES context.
   * @param eglSharedContext if not null, will be attempted to be set as this new context's egl
   *     share context.
   */
  EGLCore setup(int configFlags, EGLCore<EglContext> eglSharedContext);

  // Return the EGL context's tracker, if there is one available, null otherwise
  @Nullable
  TextureTracker getTextureTracker();

  // Return a lock that enables sharing EGL resources across threads.
  // E.g., all GL calls/EGL calls accessing or altering resources that are shared across multiple
  // threads should happen in a piece of code locked by the object returned here, as shared
  // EGL resources are global objects and all locking on them should happen by locking on the same
  // lock object.
  // Returns null if EGL resource sharing is not supported (i.e., lack of underlying native support).
  @Nullable
  Object getEGLLock();

  /** Returns {@code true} if this context is current, {@code false} else. */
  boolean isCurrent();

  /** Returns false if setup() has not been called. */
  boolean isSetup();

  /**
   * Get the {@code EglContext} held by this class. Should only be called after {@code setup}. You
   * may need to cast it to implementation-dependent type for use.
   *
   * @return the {@code EglContext}
   */
  EglContext getEGLContext();

  /** Get the OpenGL ES version being used */
  int getOpenGLESVersion();

  /** Get the configuration flags this context was created with. */
  int getConfigFlags();

  /** Makes no context current on the current thread. */
  void makeNothingCurrent();

  /** Release underlying OpenGL resources. */
  void release();

  /** Call this to construct an off screen surface. */
  GlSurface createOffscreenSurface(int width, int height);

  /** Call this to construct an output surface. */
  GlSurface createOutputSurface(Surface surface);

  /** Call this to construct an output surface. */
  GlSurface createOutputSurface(Surface surface, int configFlags);

  /**
   * Copy the first config caveat flag set on {@code eglSharedContext} into {@code configFlags},
   * checked in the order FLAG_USE_EGL_GET_ATTRIB_FOR_CAVEAT_CONFIG, FLAG_DONT_CARE_CONFIG_CAVEAT,
   * FLAG_SLOW_CONFIG_CAVEAT, FLAG_NON_CONFORMANT_CONFIG_CAVEAT, FLAG_NO_CONFIG_CAVEAT.
   */
  static int copyCaveatConfig(EGLCore<EGLContext> eglSharedContext, int configFlags) {

    // With a null shared context, configFlags is returned unchanged.
    if (eglSharedContext != null) {
      // Only the first matching caveat bit is copied. For shared flags 0x300 (SLOW and NO), only
      // 0x200 is added, because SLOW is checked before NO.
      if ((eglSharedContext.getConfigFlags() & FLAG_USE_EGL_GET_ATTRIB_FOR_CAVEAT_CONFIG) != 0) {
        configFlags |= FLAG_USE_EGL_GET_ATTRIB_FOR_CAVEAT_CONFIG;
      } else if ((eglSharedContext.getConfigFlags() & FLAG_DONT_CARE_CONFIG_CAVEAT) != 0) {
        configFlags |= FLAG_DONT_CARE_CONFIG_CAVEAT;
      } else if ((eglSharedContext.getConfigFlags() & FLAG_SLOW_CONFIG_CAVEAT) != 0) {
        configFlags |= FLAG_SLOW_CONFIG_CAVEAT;
      } else if ((eglSharedContext.getConfigFlags() & FLAG_NON_CONFORMANT_CONFIG_CAVEAT) != 0) {
        configFlags |= FLAG_NON_CONFORMANT_CONFIG_CAVEAT;
      } else if ((eglSharedContext.getConfigFlags() & FLAG_NO_CONFIG_CAVEAT) != 0) {
        configFlags |= FLAG_NO_CONFIG_CAVEAT;
      }
    }

    // Bits are only ORed in, never cleared. Caller flags 0x100 with shared flags 0x200 give 0x300,
    // holding two caveat flags.
    return configFlags;
  }

  /**
   * Copy FLAG_COLOR_SPACE_BT2020_HLG from {@code eglSharedContext} into {@code configFlags} if it
   * is set there.
   */
  static int copyColorSpaceFlag(EGLCore<EGLContext> eglSharedContext, int configFlags) {
    // Inherit FLAG_COLOR_SPACE_BT2020_HLG from shared context.
    if (eglSharedContext != null &&
        (eglSharedContext.getConfigFlags() & FLAG_COLOR_SPACE_BT2020_HLG) != 0)
    {
      // Only the HLG color space bit is inherited; the shared context's other flags are ignored
      // here.
      configFlags |= FLAG_COLOR_SPACE_BT2020_HLG;
    }
    return configFlags;
  }
}
