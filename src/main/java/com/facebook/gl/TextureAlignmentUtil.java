package com.facebook.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Helpers to match GL_UNPACK_ALIGNMENT to the row stride of a bitmap before it is uploaded to a
 * texture.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class TextureAlignmentUtil {

  public static int getCurrentUnpackAlignment() {
    int[] value = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_UNPACK_ALIGNMENT, value, 0);
    return value[0];
  }

  // Manually set the GL_UNPACK_ALIGNMENT to the new value.
  public static void updateUnpackAlignment(Bitmap bitmap) {
    // Throws for any config other than ARGB_8888.
    updateUnpackAlignment(getBitmapAlignment(bitmap));
  }

  public static void updateUnpackAlignment(int value) {
    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, value);
  }

  public static int getBytesPerPixel(Bitmap bitmap) {
    if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
      throw new IllegalStateException("unsupported bitmap config " + bitmap.getConfig());
    }
    return 4;
  }

  /**
   * Returns the largest of 8, 4 and 2 that divides the bitmap's row stride, or 1 if none does or
   * the stride is smaller than one pixel.
   */
  public static int getBitmapAlignment(Bitmap bitmap) {
    int stride = bitmap.getRowBytes();
    int bytesPerPixel = getBytesPerPixel(bitmap);
    // Example: a 3-pixel ARGB_8888 row is 12 bytes, which gives 4. A 1080-pixel row is 4320 bytes,
    // which gives 8.
    if (stride == 0 || bytesPerPixel > stride) {
      return 1;
    }
    if (stride % (8) == 0) {
      return 8;
    }
    if (stride % 4 == 0) {
      return 4;
    }
    if (stride % 2 == 0) {
      return 2;
    }
    return 1;
  }
}
