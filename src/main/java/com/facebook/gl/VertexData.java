package com.facebook.gl;

import com.facebook.infer.annotation.Nullsafe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.annotation.concurrent.Immutable;

/** Holds vertex data in a direct float buffer. */
@Nullsafe(Nullsafe.Mode.LOCAL)
@Immutable
public class VertexData {
  private static final int BYTES_PER_FLOAT = 4;

  public final FloatBuffer data;
  public final int offset;
  public final int stride;
  /** Dimension of the vertex, 2 for 2D and 3 for 3D. */
  public final int dimension;
  /** Number of vertices. */
  public final int size;
  public final int sizeInBytes;
  public final boolean normalized;

  /**
   * Creates a vertex data object using the given input data.
   *
   * @param data Array of input data.
   * @param dimension Dimension of the vertices, 2 for 2D and 3 for 3D.
   */
  public VertexData(float[] data, int dimension) {
    this(data, dimension, false);
  }

  public VertexData(float[] data, int dimension, boolean normalized) {
    // 1 to 4 components, the range glVertexAttribPointer accepts for size.
    if (dimension < 1 || dimension > 4) {
      throw new IllegalArgumentException();
    }
    // Example: 6 floats with dimension 2 give 3 vertices. 7 floats are rejected.
    if (data.length % dimension != 0) {
      throw new IllegalArgumentException();
    }
    sizeInBytes = data.length * BYTES_PER_FLOAT;
    // Native byte order lets GL read the floats directly. Position 0 makes reads start at the
    // first float.
    this.data =
        (FloatBuffer)
            ByteBuffer.allocateDirect(sizeInBytes)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(data)
                .position(0);
    offset = 0;
    // A stride of 0 means vertices are tightly packed.
    stride = 0;
    this.dimension = dimension;
    size = data.length / this.dimension;
    this.normalized = normalized;
  }

  /**
   * Creates a vertex data object based on an existing {@link ByteBuffer}.
   *
   * @param buffer The {@link ByteBuffer}.
   * @param offset The offset from the start of the buffer.
   * @param stride The offset between vertices.
   * @param dimension Dimension of the vertices, 2 for 2D and 3 for 3D.
   */
  public VertexData(ByteBuffer buffer, int offset, int stride, int dimension) {
    if (!buffer.isDirect()) {
      throw new IllegalArgumentException();
    }
    // Sets the caller's buffer to native order. The float view starts at the buffer's current
    // position.
    this.data = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    // Converts a byte offset to floats; for example, 8 bytes become 2.
    this.offset = offset / BYTES_PER_FLOAT;
    this.stride = stride;
    this.dimension = dimension;
    // Example: a 96-byte buffer with a 12-byte stride holds 8 vertices.
    this.size =
        buffer.capacity() / (this.stride != 0 ? this.stride : this.dimension * BYTES_PER_FLOAT);
    this.sizeInBytes = buffer.capacity();
    this.normalized = false;
  }
}
