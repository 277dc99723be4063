/*
 * Defines the storage contract for capture images: saving one image's bytes under a capture and
 * listing or deleting all files that belong to a capture.
 */
package com.brisaria.sdk.internal.utils.storage

import androidx.annotation.WorkerThread
import java.io.File
import java.io.IOException

interface ImagesDataStore {
  @Deprecated("Use MLYImagesController to fetch images")
  @WorkerThread
  suspend fun getImages(captureName: String): List<File>

  /**
   * Returns a path to the stored image; callers should expect an IOException when the bytes cannot
   * be written.
   */
  @WorkerThread
  @Throws(IOException::class)
  suspend fun saveImage(
      captureName: String, captureTimeStamp: Long, imageName: String, mimeType: String,
      image: ByteArray): String
  @Deprecated("Use MLYImagesController to delete images")
  @WorkerThread
  suspend fun deleteImages(captureName: String)
}
