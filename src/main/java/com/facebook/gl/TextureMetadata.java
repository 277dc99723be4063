package com.facebook.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Encapsulates a metadata of the TOT {@link Texture}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class TextureMetadata {
  /**
   * The texture width.
   */
  public int width;

  /**
   * The texture height.
   */
  public int height;
  /**
   * The format of the texture represented by this TextureMetadata.
   */
  public final int format;
  /**
   * If the texture is a 10-bit texture
   */
  public final boolean is10Bit;
  /**
   * The 4x4 transformation matrix of the texture in column-major order. Defaults to the identity
   * matrix.
   */
  public final float[] transformationMatrix = new float[16];
  /**
   * The description of the texture represented by this TextureMetadata.
   */
  public final String description;
  /**
   * The color range of the texture represented by this TextureMetadata.
   */
  public int colorRange;
  /**
   * The color transfer of the texture represented by this TextureMetadata.
   */
  public int colorTransfer;
  /**
   * The color standard of the texture represented by this TextureMetadata.
   */
  public int colorStandard;
  /**
   * The rotation of the texture represented by this TextureMetadata.
   */
  public int rotationDegrees;

  /**
   * Color fields and rotation start at 0, and the transformation matrix starts as identity.
   */
  public TextureMetadata(int width, int height, int format, boolean is10Bit, String description) {
    this.width = width;
    this.height = height;
    this.format = format;
    this.description = description;
    this.is10Bit = is10Bit;
    this.colorRange = 0;
    this.colorStandard = 0;
    this.colorTransfer = 0;
    this.rotationDegrees = 0;
    Matrix.setIdentityM(this.transformationMatrix, 0);
  }

  /**
   * Returns the number of bytes per pixel for the texture format. Formats other than GL_ALPHA and
   * GL_RGB are counted as 4 bytes per pixel.
   */
  public int sizeInBytesPerPixel() {
    // Packed 10-bit RGBA also takes 4 bytes, as does every format not listed.
    switch (format) {
      case GLES20.GL_ALPHA:
        return 1;
      case GLES20.GL_RGB:
        return 3;
      case GLES20.GL_RGBA:
      default:
        return 4;
    }
  }

  /**
   * Returns the number of bytes allocated for the texture. See {@code sizeInBytesPerPixel} for more
   * information.
   */
  public int sizeInBytes() {
    // Example: 1920×1080 GL_RGBA is 8,294,400 bytes. The product is int arithmetic and wraps past
    // Integer.MAX_VALUE.
    return width * height * sizeInBytesPerPixel();
  }
}
