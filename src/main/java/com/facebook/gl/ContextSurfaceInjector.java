/*
 * Temporarily redirects rendering of whichever EGL context is current on the calling thread onto
 * an Android Surface or SurfaceTexture, then puts the thread's previous surfaces back. A caller
 * sets the window object, then calls makeCurrent, which captures the current context, display and
 * read/draw surfaces, derives a config and creates a window surface; it then draws, may swap, and
 * calls endCurrent, which swaps if needed and rebinds the original surfaces. Every public entry
 * point that touches state locks one monitor. Any EGL failure drops the cached context, config and
 * surface so the next makeCurrent starts fresh. The derived config and window surface are reused
 * across makeCurrent calls while the context, display and draw-surface config stay the same.
 */
package com.facebook.gl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLException;
import android.view.Surface;

import androidx.annotation.Nullable;

@TargetApi(17)
public class ContextSurfaceInjector {

  /**
   * The cached context and display record which context the config and surface were built for; a
   * mismatch in makeCurrent releases them.
   */
  private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
  private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
  @Nullable private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
  @Nullable private EGLConfig mEglConfig = null;
  /**
   * Config of the thread's original draw surface, compared by reference in makeCurrent to decide
   * whether the derived config must be cloned again.
   */
  @Nullable private EGLConfig mOriginalDrawSurfaceConfig = null;
  private EGLSurface mOriginalReadSurface = EGL14.EGL_NO_SURFACE;
  private EGLSurface mOriginalDrawSurface = EGL14.EGL_NO_SURFACE;
  @Nullable private Object mAndroidSurfaceWindow = null;

  private final Object mLock = new Object();
  private boolean mCurrent = false;
  /**
   * Swaps since the last makeCurrent; endCurrentInternal swaps once itself when this is still
   * zero.
   */
  private int mNumSwaps = 0;

  public ContextSurfaceInjector() {}

  /**
   * Sets the Android SurfaceTexture object used to inject the context into a surface. Has to be set
   * before the ContextSurfaceInjector is made current. Has to be a SurfaceTexture.
   */
  public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
    setSurfaceWindowObject(surfaceTexture);
  }

  /**
   * Sets the Android Surface object used to inject the context into a surface. Has to be set before
   * the ContextSurfaceInjector is made current. Has to be a Surface.
   */
  public void setSurface(Surface surface) {
    setSurfaceWindowObject(surface);
  }

  /** Set either a SurfaceTexture object or a Surface object */
  public void setSurfaceWindowObject(Object surfaceWindowObject) {
    // On a wrong type the previously set window object is cleared as well before the exception is
    // thrown.
    boolean throw_error =
        !(surfaceWindowObject instanceof SurfaceTexture) && !(surfaceWindowObject instanceof Surface);

    synchronized (mLock) {
      if (throw_error) {
        mAndroidSurfaceWindow = null;
        throw new GLException(
            -1,
            "Failed to set surface window object. It has to be either a SurfaceTexture or Surface.");
      }

      // Setting the same object again returns before the mCurrent check, so it is allowed even
      // while current and keeps the existing EGL surface.
      if (surfaceWindowObject == mAndroidSurfaceWindow) {
        return;
      }

      if (mCurrent) {
        throw new GLException(
            -1,
            "Failed to set surface window object. Can't set surfaceWindowObject when current.");
      }

      // The old window surface was created for the previous window and is destroyed here, using
      // the display recorded by the last makeCurrent.
      releaseSurface();
      mAndroidSurfaceWindow = surfaceWindowObject;
    }
  }

  public boolean isCurrent() {
    synchronized (mLock) {
      return mCurrent;
    }
  }

  /**
   * Makes the ContextSurfaceInjector current by binding the surface window object to the EGL
   * context that is current on this thread. The previously bound read and draw surfaces are
   * remembered so that endCurrent() can restore them.
   */
  @SuppressLint("CatchGeneralException")
  public void makeCurrent() {
    synchronized (mLock) {
      if (mCurrent) {
        return;
      }

      try {
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        GLHelpers.checkEgl14Error("eglGetCurrentContext");
        if (eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
          throw new GLException(
              -1, "Failed to make current. No current EGL context.");
        }

        EGLDisplay eglDisplay = EGL14.eglGetCurrentDisplay();
        GLHelpers.checkEgl14Error("eglGetCurrentDisplay");
        if (eglDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
          throw new GLException(
              -1, "Failed to make current. No current EGL display.");
        }

        // A different context or display invalidates the cached config and surface, so they are
        // released before the new context and display are recorded.
        if (!eglContext.equals(mEglContext) || !eglDisplay.equals(mEglDisplay)) {
          releaseInternal();
        }

        mEglContext = eglContext;
        mEglDisplay = eglDisplay;

        mOriginalReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        GLHelpers.checkEgl14Error("eglGetCurrentSurface EGL_READ");
        if (mOriginalReadSurface.equals(EGL14.EGL_NO_SURFACE)) {
          throw new GLException(
              -1,
              "Failed to make current. No current read surface attached.");
        }

        mOriginalDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        GLHelpers.checkEgl14Error("eglGetCurrentSurface EGL_DRAW");
        if (mOriginalDrawSurface.equals(EGL14.EGL_NO_SURFACE)) {
          throw new GLException(
              -1,
              "Failed to make current. No current draw surface attached.");
        }

        EGLConfig currentDrawSurfaceConfig =
            GLHelpers.getEgl14SurfaceConfig(mEglDisplay, mOriginalDrawSurface);
        if (currentDrawSurfaceConfig == null) {
          throw new GLException(
              -1,
              "Failed to make current. Failed to to get the current draw surface EGL Config");
        }

        // A new original config clears the derived one so it is cloned below; e.g. if the first
        // call saw config A and this call sees B, the clone is rebuilt from B.
        if (mOriginalDrawSurfaceConfig != currentDrawSurfaceConfig) {
          mEglConfig = null;
          mOriginalDrawSurfaceConfig = currentDrawSurfaceConfig;
        }

        if (mEglConfig == null) {
          int[] newEglConfigExtraAttribList =
              new int[] {
                EGL14.EGL_RENDERABLE_TYPE, // Copied from the original draw surface config
              };

          int[] newEglConfigSelectValueAttribList =
              new int[] {
                // 8 bits per RGBA channel
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
              };

          if (mOriginalDrawSurfaceConfig == null) {
              throw new NullPointerException();
          }

          EGLConfig eglConfig =
              GLHelpers.cloneEgl14Config(
                  mEglDisplay,
                  mOriginalDrawSurfaceConfig,
                  newEglConfigExtraAttribList,
                  newEglConfigSelectValueAttribList);
          if (eglConfig == null) {
            throw new GLException(
                -1, "Failed to make current. Failed to clone a new EGL Config");
          }

          // A clone other than the cached config makes the existing surface unusable;
          // releaseSurface sets it to EGL_NO_SURFACE so it is recreated below.
          if (mEglConfig != eglConfig) {
            releaseSurface();
            mEglConfig = eglConfig;
          }
        }

        // The window surface is created lazily and reused across makeCurrent calls until something
        // releases it.
        if (mEglSurface == null || mEglSurface.equals(EGL14.EGL_NO_SURFACE)) {
          int[] surfaceAttribs = new int[] {EGL14.EGL_NONE};
          mEglSurface =
              EGL14.eglCreateWindowSurface(
                  mEglDisplay, mEglConfig, mAndroidSurfaceWindow, surfaceAttribs, 0);
          GLHelpers.checkEgl14Error("eglMakeCurrent");
          if (mEglSurface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new GLException(
                -1, "Failed to make current. Failed to create a new EGL Surface.");
          }
        }

        // The injected surface is bound for both draw and read while keeping the caller's context,
        // so GL state set afterwards still belongs to that context.
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
        GLHelpers.checkEgl14Error("eglMakeCurrent");

        // Reset so endCurrent can tell whether the caller swapped during this session.
        mNumSwaps = 0;
        mCurrent = true;
      } catch (Exception exception) {
        releaseInternal();
        throw exception;
      }
    }
  }

  /**
   * Exits the ContextSurfaceInjector and restores the previous read and draw surfaces on this
   * thread. Swaps buffers first if swapBuffers() was not called since makeCurrent().
   */
  public void endCurrent() {
    synchronized (mLock) {
      endCurrentInternal();
    }
  }

  /** Calls eglSwapBuffers on the injected surface. */
  public void swapBuffers() {
    synchronized (mLock) {
      swapInternal();
    }
  }

  /** Releases all GL resources that the ContextSurfaceInjector owns. */
  public void release() {
    synchronized (mLock) {
      // Ending first rebinds the original surfaces before releaseInternal destroys the injected
      // one.
      endCurrentInternal();
      releaseInternal();
    }
  }

  @SuppressLint("CatchGeneralException")
  private void swapInternal() {
    if (!mCurrent) {
      throw new GLException(
          -1, "Failed swap buffers. Can't swap when not current.");
    }

    try {
      EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
      GLHelpers.checkEgl14Error("eglSwapBuffers");
    } catch (Exception exception) {
      // On failure the count is not incremented and all cached state is dropped.
      releaseInternal();
      throw exception;
    }

    mNumSwaps++;
  }

  @SuppressLint("CatchGeneralException")
  private void endCurrentInternal() {
    if (!mCurrent) {
      return;
    }

    // Guarantees at least one swap per makeCurrent/endCurrent pair; if that swap throws, the
    // exception leaves before the original surfaces are rebound.
    if (mNumSwaps <= 0) {
      swapInternal();
    }
    mNumSwaps = 0;

    try {
      // eglMakeCurrent takes the draw surface before the read surface, restoring exactly the pair
      // captured in makeCurrent.
      EGL14.eglMakeCurrent(mEglDisplay, mOriginalDrawSurface, mOriginalReadSurface, mEglContext);
      GLHelpers.checkEgl14Error("eglMakeCurrent");
    } catch (Exception exception) {
      releaseInternal();
      throw exception;
    }

    mCurrent = false;
  }

  private void releaseInternal() {
    // The window object is kept, so makeCurrent can run again with the same Surface or
    // SurfaceTexture after a release.
    mCurrent = false;

    releaseSurface();

    mEglContext = EGL14.EGL_NO_CONTEXT;
    mEglDisplay = EGL14.EGL_NO_DISPLAY;
    mOriginalDrawSurfaceConfig = null;
    mEglConfig = null;
    mOriginalReadSurface = EGL14.EGL_NO_SURFACE;
    mOriginalDrawSurface = EGL14.EGL_NO_SURFACE;
  }

  private void releaseSurface() {
    // Both checks make repeated calls harmless; releaseInternal calls this before clearing the
    // display, because destroying the surface needs it.
    if (mEglSurface != null && !mEglSurface.equals(EGL14.EGL_NO_SURFACE)) {
      EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
      mEglSurface = EGL14.EGL_NO_SURFACE;
      GLHelpers.checkEgl14Error("eglMakeCurrent");
    }
  }
}
