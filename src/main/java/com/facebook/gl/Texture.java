package com.facebook.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.facebook.infer.annotation.Nullsafe;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates a TOT Texture using {@link GLES20}.
 *
 *
 * <p>To use this class, create an instance of {@link Builder}.
 *
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class Texture {

  public final int textureHandle;
  public final int textureTarget;
  private final Map<Integer, Integer> mParameterMap;
  public final TextureMetadata metaData;
  public final boolean externallyManaged;
  private volatile boolean mIsReleased = false;

  /**
   * Creates the texture with the specified builder object.
   *
   * @param builder the builder that contains all the information needed to create texture.
   */
  protected Texture(Builder builder) {
    // Copy the builder's parameters into an unmodifiable map so that later changes to the builder
    // don't alter what this texture records.
    Map<Integer, Integer> params = new HashMap<Integer, Integer>();
    for (int i = 0; i < builder.mParameterMap.size(); ++i) {
      params.put(builder.mParameterMap.keyAt(i), builder.mParameterMap.valueAt(i));
    }
    mParameterMap = Collections.unmodifiableMap(params);
    textureTarget = builder.mTextureTarget;
    Bitmap textureBitmap = builder.mTextureBitmap;
    ByteBuffer textureBytes = builder.mTextureBytes;
    String description = builder.mDescription;
    // -1 is the builder's default and means no handle was supplied, so a new texture name is
    // generated. Any other value is used as given.
    if (builder.mTextureHandle == -1) {
      int[] textureHandleBuffer = new int[1];
      GLES20.glGenTextures(1, textureHandleBuffer, 0);
      textureHandle = textureHandleBuffer[0];
    } else {
      textureHandle = builder.mTextureHandle;
    }

    int format, width, height;
    try {
      // Parameters apply to the texture bound to the target, so the bind has to come first. Every
      // GL call here needs a context current on this thread.
      GLES20.glBindTexture(textureTarget, textureHandle);
      for (Map.Entry<Integer, Integer> entry : mParameterMap.entrySet()) {
        GLES20.glTexParameteri(textureTarget, entry.getKey(), entry.getValue());
      }
      if (textureBitmap != null) {
        // Save the current unpack alignment, match it to the bitmap's row stride for this upload,
        // then put the saved value back so later uploads in the context see the earlier setting.
        if (builder.mApplyTextureAlignmentFix) {
          int prevAlignment = TextureAlignmentUtil.getCurrentUnpackAlignment();
          TextureAlignmentUtil.updateUnpackAlignment(textureBitmap);
          GLUtils.texImage2D(textureTarget, 0, textureBitmap, 0);
          TextureAlignmentUtil.updateUnpackAlignment(prevAlignment);
        } else {
          GLUtils.texImage2D(textureTarget, 0, textureBitmap, 0);
        }

        // The metadata always records GL_RGBA for bitmap uploads, whatever the builder's format
        // is.
        format = GLES20.GL_RGBA;
        width = textureBitmap.getWidth();
        height = textureBitmap.getHeight();
      } else {
        format = builder.mFormat;
        width = builder.mTextureWidth;
        height = builder.mTextureHeight;

        // Without bytes and without forced allocation, no storage is defined here. With forced
        // allocation and null bytes, storage of the given size is allocated with undefined
        // contents.
        if (textureBytes != null || builder.mForceMemoryAllocation) {
          // This path uses OpenGL ES 3.0 calls, so it needs an ES 3.0 context. It expects a format
          // that GL accepts with GL_RGB10_A2 and the packed 2_10_10_10 type.
          if (builder.mIs10Bit) {
            GLES30.glTexImage2D(
                textureTarget,
                0,
                GLES30.GL_RGB10_A2,
                width,
                height,
                0,
                format,
                GLES30.GL_UNSIGNED_INT_2_10_10_10_REV,
                textureBytes);
          } else {
            // OpenGL ES 2.0 requires the internal format to equal the format, so the same value is
            // passed twice.
            GLES20.glTexImage2D(
                textureTarget, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, textureBytes);
          }
        }
      }
    } finally {
      // Unbinds even when an upload throws. The target is left at 0, not at whatever was bound
      // before.
      GLES20.glBindTexture(textureTarget, 0);
    }
    externallyManaged = builder.mExternallyManaged;
    // Width and height come from the bitmap when one is set, otherwise from the builder. If
    // neither was set they are 0.
    metaData = new TextureMetadata(width, height, format, builder.mIs10Bit, description);
    // Runs last because the tracker stores this object and its metaData, which must both be
    // assigned by now.
    setupManagement();
  }

  /** Updates the width and height fields of the texture. */
  public void updateTextureMetadata(int width, int height) {
    // Only the recorded size changes; the GL storage is not reallocated. getByteBuffer and
    // getDebugBitmap size their reads from these values. TextureMetadata uses identity equality,
    // so mutating it doesn't disturb its key in TextureTracker.
    this.metaData.width = width;
    this.metaData.height = height;
  }

  /** Update the colorTransfer fields of the texture. */
  public void updateColorTransfer(int colorTransfer) {
    this.metaData.colorTransfer = colorTransfer;
  }

  /** Update the transformationMatrix of the texture. */
  public void updateTextureTransformation(float[] transformationMatrix) {
    // Copies exactly 16 floats. A shorter array throws, and extra entries are ignored.
    System.arraycopy(
        transformationMatrix,
        0,
        this.metaData.transformationMatrix,
        0,
        this.metaData.transformationMatrix.length);
  }
  /**
   * Releases the resources that the {@code Texture} is using. Don't use the {@code Texture} object
   * after calling {@code release}.
   *
   * <p>Calling {@code release} on an externally managed texture is harmless: it doesn't delete the
   * texture handle, which has to be released by the provider of the texture.
   *
   * @return {@code true} if this is the first call to {@code release()}; {@code false} otherwise.
   */
  public boolean release() {
    // The flag is checked and set under the lock, so only one caller ever reaches
    // tearDownManagement.
    synchronized (this) {
      if (mIsReleased) {
        return false;
      }
      mIsReleased = true;
    }
    tearDownManagement();
    // Always true here, because the flag is never cleared.
    return mIsReleased;
  }

  /**
   * Externally managed textures are never tracked, matching tearDownManagement, which skips them
   * too.
   */
  private void setupManagement() {
    if (externallyManaged) {
      return;
    }
    EGLCore currentEglCore = EGLCoreFactory.getCurrentEglCore();
    // The current context's tracker is used only if ResourceTracker knows it. Otherwise the
    // texture goes to the tracker kept for work without a current EGLCore.
    if (currentEglCore != null
        && currentEglCore.getTextureTracker() != null
        && ResourceTracker.getInstance().containsTextureTracker(currentEglCore.getTextureTracker())) {
      currentEglCore.getTextureTracker().trackTextureCreate(this);
    } else {
      ResourceTracker.getInstance().getTextureTrackerWithoutCurrentEGLCore().trackTextureCreate(this);
    }
  }

  private void tearDownManagement() {
    if (externallyManaged) {
      return;
    }
    int[] textureHandleBuffer = new int[] {textureHandle};
    // The delete acts on the context current on the calling thread.
    GLES20.glDeleteTextures(1, textureHandleBuffer, 0);
    // The current context may differ from the one the texture was created in, or be null, so
    // both trackers are notified.
    EGLCore currentEglCore = EGLCoreFactory.getCurrentEglCore();
    if (currentEglCore != null && currentEglCore.getTextureTracker() != null) {
      currentEglCore.getTextureTracker().trackTextureReleased(this);
    }
    ResourceTracker.getInstance().getTextureTrackerWithoutCurrentEGLCore().trackTextureReleased(this);
  }

  @Nullable
  public ByteBuffer getByteBuffer() {
    // Reads the whole texture at its recorded size and bit depth.
    return getByteBuffer(0, 0, this.metaData.width, this.metaData.height, this.metaData.is10Bit);
  }

  /**
   * Reads buffer pixels.
   *
   * @param x window coordinate of the first pixel that is read from the frame buffer.
   * @param y window coordinate of the first pixel that is read from the frame buffer.
   * @param width Specify the dimensions of the pixel rectangle to be read from the frame buffer.
   * @param height Specify the dimensions of the pixel rectangle to be read from the frame buffer.
   * @return #ByteBuffer
   */
  @Nullable
  public ByteBuffer getByteBuffer(int x, int y, int width, int height, boolean is10Bit) {
    int format = this.metaData.format;
    // Throws before any GL state is touched.
    if (textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
      throw new GLException(
          GLES20.GL_INVALID_ENUM,
          "You can't use getByteBuffer()/getDebugBitmap() on the texture if the texture target is GL_TEXTURE_EXTERNAL_OES."
              + " This kind of texture can't be attached to a frame buffer. You must instead copy render this texture to"
              + " another texture with target GL_TEXTURE_2D. If this is coming from a SurfaceTexture,"
              + " SurfaceTextureReader can help.");
    }
    // The builder's format defaults to 0 when it was never set, and that is read as GL_RGBA.
    if (format == 0) {
      format = GLES20.GL_RGBA;
    }

    // Example: GL_RGBA at 640×480 is 4 × 640 × 480 = 1,228,800 bytes. The packed 10-bit layout
    // also uses 4 bytes per pixel.
    ByteBuffer buffer =
        ByteBuffer.allocateDirect(this.metaData.sizeInBytesPerPixel() * width * height);
    int[] originalFbo = new int[1];
    int[] fboIds = new int[1];
    // Remember the bound framebuffer so it can be rebound after the temporary one is deleted.
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, originalFbo, 0);

    GLES20.glGenFramebuffers(1, fboIds, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboIds[0]);
    GLES20.glBindTexture(textureTarget, textureHandle);
    if (is10Bit) {
      // Attaching the texture as color attachment 0 makes glReadPixels read from it.
      GLES20.glFramebufferTexture2D(
          GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, textureTarget, textureHandle, 0);
      GLES30.glReadPixels(
          x, y, width, height, format, GLES30.GL_UNSIGNED_INT_2_10_10_10_REV, buffer);
    } else {
      GLES20.glFramebufferTexture2D(
          GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, textureTarget, textureHandle, 0);
      GLES20.glReadPixels(x, y, width, height, format, GLES20.GL_UNSIGNED_BYTE, buffer);
    }
    // Restore the caller's framebuffer before deleting the temporary one.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, originalFbo[0]);
    GLES20.glDeleteFramebuffers(1, fboIds, 0);
    // Reports a GL error raised anywhere in the sequence above.
    GLHelpers.checkGlError("Texture::getByteBuffer");

    return buffer;
  }

  /**
   * Creates a bitmap with a copied data of texture of the Texture object. The consumer should not
   * use this method to generate the bitmap in the critical path because this may cause performance
   * issues.
   *
   * @param shouldFlip a flag that decides whether the pixels of texture is flipped vertically
   *
   * @return a Bitmap which contains the byte buffer of the Texture.
   */
  @Nullable
  public Bitmap getDebugBitmap(boolean shouldFlip) {
    return getDebugBitmap(Bitmap.Config.ARGB_8888, shouldFlip);
  }

  /**
   * Creates a bitmap with a copied data of texture of the Texture object. The consumer should not
   * use this method to generate the bitmap in the critical path because this may cause performance
   * issues.
   *
   * @return a Bitmap which contains the byte buffer of the Texture.
   */
  @Nullable
  public Bitmap getDebugBitmap() {
    return getDebugBitmap(Bitmap.Config.ARGB_8888, false);
  }

  /**
   * Creates a bitmap with a copied data of texture of the Texture object. The consumer should not
   * use this method to generate the bitmap in the critical path because this may cause performance
   * issues.
   *
   * @return a Bitmap which contains the byte buffer of the Texture.
   */
  @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
  @Nullable
  public Bitmap getDebug10Bitmap() {
    // The pixel layout read comes from metaData.is10Bit, not from the config.
    return getDebugBitmap(Bitmap.Config.RGBA_1010102, false);
  }

  /**
   * Creates a bitmap with a copied data of texture of the Texture object. The consumer should not
   * use this method to generate the bitmap in the critical path because this may cause performance
   * issues.
   *
   * @param config allows the caller to assign different bitmap configs, such as RGBA_F16.
   * @param shouldFlip a flag that decides whether the pixels of texture is flipped vertically
   * @return a Bitmap which contains the byte buffer of the Texture.
   */
  @Nullable
  public Bitmap getDebugBitmap(Bitmap.Config config, boolean shouldFlip) {
    ByteBuffer byteBuffer = getByteBuffer();
    if (byteBuffer == null) {
      return null;
    }
    // Swaps height / 2 row pairs of 4 bytes per pixel. With an odd height, such as 5, rows 0↔4 and
    // 1↔3 are swapped and row 2 stays.
    if (shouldFlip) {
      byte[] tmp = new byte[this.metaData.width * 4];
      for (int i = 0; i < this.metaData.height / 2; i++) {
        // swap row i with its mirrored row from the bottom
        byteBuffer.get(tmp);

        System.arraycopy(
            byteBuffer.array(),
            byteBuffer.limit() - byteBuffer.position(),
            byteBuffer.array(),
            byteBuffer.position() - (this.metaData.width * 4),
            this.metaData.width * 4);

        System.arraycopy(
            tmp,
            0,
            byteBuffer.array(),
            byteBuffer.limit() - byteBuffer.position(),
            this.metaData.width * 4);
      }
      // Rewind so copyPixelsFromBuffer starts at the first byte.
      byteBuffer.rewind();
    }
    // The config's bytes per pixel must match the buffer's layout. copyPixelsFromBuffer throws if
    // the buffer holds fewer bytes than the bitmap needs.
    Bitmap bitmap = Bitmap.createBitmap(this.metaData.width, this.metaData.height, config);
    bitmap.copyPixelsFromBuffer(byteBuffer);
    return bitmap;
  }

  /** Returns true for a 2D texture, false otherwise. */
  public boolean is2DTexture() {
    return textureTarget == GLES20.GL_TEXTURE_2D;
  }

  /**
   * Builder patter is used here to simplify creating instances of Texture.
   *
   *
   */
  public static class Builder {
    private int mTextureWidth;
    private int mTextureHeight;
    private ByteBuffer mTextureBytes;
    private boolean mForceMemoryAllocation;
    private Bitmap mTextureBitmap;
    private boolean mApplyTextureAlignmentFix;
    /**
     * Used unless setTextureTarget is called.
     */
    private int mTextureTarget = GLES20.GL_TEXTURE_2D;
    private final SparseIntArray mParameterMap = new SparseIntArray();
    private int mTextureHandle;
    /**
     * Left at 0 unless set; getByteBuffer treats 0 as GL_RGBA.
     */
    private int mFormat;
    private boolean mIs10Bit;
    private boolean mExternallyManaged;
    private String mDescription;

    /** Creates a new texture builder with default values for the texture parameters. */
    public Builder(String description) {
      // Linear filtering with clamp-to-edge wrapping, which OpenGL ES 2.0 also accepts for
      // non-power-of-two sizes.
      mParameterMap.put(GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      mParameterMap.put(GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      mParameterMap.put(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      mParameterMap.put(GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      // -1 makes the Texture constructor generate a new handle.
      mTextureHandle = -1;
      // Make 10 Bit false by default
      mIs10Bit = false;
      mExternallyManaged = false;
      mApplyTextureAlignmentFix = false;
      mDescription = description;
    }

    /**
     * Sets the GL texture parameter.
     *
     * @param key the name of the parameter to set, such as GL_TEXTURE_MAG_FILTER,
     *     GL_TEXTURE_MIN_FILTER, GL_TEXTURE_WRAP_S, GL_TEXTURE_WRAP_T
     * @param value the value of the parameter
     * @return the builder object.
     */
    public Builder setParameter(int key, int value) {
      mParameterMap.put(key, value);
      return this;
    }

    /**
     * Sets the texture target. Valid values are one of the following: GL_TEXTURE_2D or
     * GL_TEXTURE_EXTERNAL_OES
     *
     * @param textureTarget the texture target type.
     * @return the builder object.
     */
    public Builder setTextureTarget(int textureTarget) {
      mTextureTarget = textureTarget;
      return this;
    }

    /**
     * Sets the texture format.
     *
     * @param format the format of the texture data.
     * @return the builder object.
     */
    public Builder setTextureFormat(int format) {
      mFormat = format;
      return this;
    }

    /**
     * Sets the texture width.
     *
     * @param textureWidth the width of the texture.
     * @return the builder object.
     */
    public Builder setTextureWidth(int textureWidth) {
      mTextureWidth = textureWidth;
      return this;
    }

    /**
     * Sets the texture height.
     *
     * @param textureHeight the height of the texture.
     * @return the builder object.
     */
    public Builder setTextureHeight(int textureHeight) {
      mTextureHeight = textureHeight;
      return this;
    }

    /**
     * Sets the texture using 10 bit.
     *
     * @param is10Bit whether the texture uses 10 bits per color channel.
     * @return the builder object.
     */
    public Builder set10Bit(boolean is10Bit) {
      mIs10Bit = is10Bit;
      return this;
    }

    /**
     * Sets the texture2D handle.
     *
     * @param textureHandle the handle of the 2D texture.
     * @return the builder object.
     */
    public Builder setTextureHandle(int textureHandle) {
      // Unless the texture is externally managed, release() deletes this handle.
      mTextureHandle = textureHandle;
      return this;
    }

    /**
     * Declares that the textureHandle is managed externally. By default, this is false and the
     * Texture object will manage all these resources. If set to true, the Texture object will not
     * track the texture or delete the texture handle.
     */
    public Builder setExternallyManaged(boolean externallyManaged) {
      mExternallyManaged = externallyManaged;
      return this;
    }

    /**
     * Sets a bitmap which will be used to load the data into the texture. If {@code
     * applyTextureAlignmentFix} is set to true, the unpack alignment is matched to the bitmap's row
     * stride while the bitmap is uploaded.
     */
    public Builder setTextureBitmap(Bitmap textureBitmap, boolean applyTextureAlignmentFix) {
      // A bitmap takes precedence over bytes, width, height and format when both are set.
      mTextureBitmap = textureBitmap;
      mApplyTextureAlignmentFix = applyTextureAlignmentFix;
      return this;
    }

    /**
     * Sets a bitmap which will be used to load the data into the texture. If alignment issues are
     * observed, setTextureBitmap(Bitmap, true) may be used to fix these.
     */
    public Builder setTextureBitmap(Bitmap textureBitmap) {
      return setTextureBitmap(textureBitmap, false);
    }

    /**
     * Sets a ByteBuffer with the data which will be used to load the data into the texture.
     */
    public Builder setTextureBytes(
        int textureWidth, int textureHeight, ByteBuffer textureBytes, int format) {
      mTextureWidth = textureWidth;
      mTextureHeight = textureHeight;
      mTextureBytes = textureBytes;
      mFormat = format;
      return this;
    }

    /**
     * When set, texture storage is allocated with the given width, height and format even if no
     * texture bytes are set.
     *
     * @return the builder object.
     */
    public Builder setForceMemoryAllocation(boolean forceMemoryAllocation)
    {
      mForceMemoryAllocation = forceMemoryAllocation;
      return this;
    }

    /**
     * Creates the texture.
     */
    public Texture build() {
      // Issues GL calls, so a context must be current on this thread.
      return new Texture(this);
    }
  }
}
