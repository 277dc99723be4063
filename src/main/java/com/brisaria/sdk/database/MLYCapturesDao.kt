/*
 * Declares the Room queries over two tables, mlyCaptures and mlyImages, which are linked by each
 * image's captureId, and most list reads are sorted by captureTimestampMillis ascending. The open
 * methods marked @Transaction combine the abstract calls so that a capture row and its image rows
 * change together. insertImageAndUpdateCapture derives the new counters from the capture object
 * passed in, not from the stored row, so callers must pass the current capture. Upload state lives
 * in two nullable image columns, which markUploaded writes and getImagesToUpload reads.
 */
package com.brisaria.sdk.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.brisaria.sdk.database.entity.MLYCaptureEntity
import com.brisaria.sdk.database.entity.MLYImageEntity
import kotlinx.coroutines.flow.Flow

@Dao
internal abstract class MLYCapturesDao {

  /**
   * With REPLACE, an insert that conflicts with an existing key overwrites that row instead of
   * failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract suspend fun insertLocalCapture(capture: MLYCaptureEntity)

  @Query("SELECT * FROM mlyCaptures WHERE id = :id LIMIT 1")
  abstract suspend fun getCapture(id: String): MLYCaptureEntity?

  @Query("SELECT * FROM mlyCaptures WHERE id IN (:ids) ORDER BY captureTimestampMillis ASC")
  abstract suspend fun getCaptures(ids: List<String>): List<MLYCaptureEntity>

  @Query("SELECT * FROM mlyCaptures ORDER BY captureTimestampMillis ASC")
  abstract suspend fun getCaptures(): List<MLYCaptureEntity>

  /**
   * Room re-runs this query and emits again whenever the table changes.
   */
  @Query("SELECT * FROM mlyCaptures WHERE id = :id LIMIT 1")
  abstract fun getCaptureAsFlow(id: String): Flow<MLYCaptureEntity>

  @Query("SELECT * FROM mlyCaptures ORDER BY captureTimestampMillis ASC")
  abstract fun getCapturesAsFlow(): Flow<List<MLYCaptureEntity>>

  @Delete
  abstract suspend fun deleteLocalCapture(capture: MLYCaptureEntity)

  @Update
  abstract suspend fun updateLocalCapture(capture: MLYCaptureEntity)

  @Query("SELECT * FROM mlyImages WHERE id = :id LIMIT 1")
  abstract suspend fun getImage(id: String): MLYImageEntity?

  @Query("SELECT * FROM mlyImages WHERE captureId = :captureId  ORDER BY captureTimestampMillis ASC")
  abstract suspend fun getImages(captureId: String): List<MLYImageEntity>

  @Query("SELECT * FROM mlyImages ORDER BY captureTimestampMillis ASC")
  abstract suspend fun getImages(): List<MLYImageEntity>

  // Return the first image of a given capture - Null if no image
  @Query("SELECT * FROM mlyImages WHERE captureId = :captureId  LIMIT 1")
  abstract suspend fun getFirstImageOfCapture(captureId: String): MLYImageEntity?

  @Query("SELECT * FROM mlyImages WHERE captureId = :captureId  ORDER BY captureTimestampMillis ASC")
  abstract fun getImagesAsFlow(captureId: String): Flow<List<MLYImageEntity>>

  @Query("SELECT * FROM mlyImages ORDER BY captureTimestampMillis ASC")
  abstract fun getImagesAsFlow(): Flow<List<MLYImageEntity>>

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract suspend fun insertImages(images: List<MLYImageEntity>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract suspend fun insertImage(image: MLYImageEntity)

  /**
   * Returns the number of rows removed, which is 0 when no row matched.
   */
  @Delete
  abstract suspend fun deleteImage(image: MLYImageEntity): Int

  @Update
  abstract suspend fun updateImage(image: MLYImageEntity)

  @Query("DELETE FROM mlyImages WHERE id = :imageId")
  abstract suspend fun deleteImage(imageId: String): Int

  @Query("DELETE FROM mlyImages WHERE captureId = :captureId")
  abstract suspend fun deleteImages(captureId: String)

  /**
   * Example: a capture with imageCount 2, sizeInBytes 1000 and no preview, given an image of 500
   * bytes at path p, is stored with count 3, size 1500 and preview p. A preview that is already
   * set is kept.
   */
  @Transaction
  open suspend fun insertImageAndUpdateCapture(image: MLYImageEntity, capture: MLYCaptureEntity) {
    /*
     * Add image to database
     */
    insertImage(image)

    /*
     * Update the capture
     */
    val updatedCapture = capture.copy(
      previewImagePath = capture.previewImagePath ?: image.path,
      imageCount = capture.imageCount + 1,
      sizeInBytes = capture.sizeInBytes + image.sizeInBytes,
    )
    // @Update matches by primary key, so if the capture row is absent nothing is updated while the
    // image insert still stands.
    updateLocalCapture(updatedCapture)
  }

  @Query("DELETE FROM mlyCaptures WHERE id = :captureId")
  abstract suspend fun deleteCapture(captureId: String)

  @Transaction
  open suspend fun insertCaptureWithImages(capture: MLYCaptureEntity, images: List<MLYImageEntity>) {
    // The capture row is written before its images, inside one transaction.
    insertLocalCapture(capture)
    insertImages(images)
  }

  @Transaction
  open suspend fun deleteCaptureWithImages(captureId: String) {
    // Both deletes commit or roll back together.
    deleteCapture(captureId)
    deleteImages(captureId)
  }


  /**
   * This relies on the stored imageCount counter rather than counting mlyImages rows.
   */
  @Query("DELETE FROM mlyCaptures WHERE imageCount = 0")
  abstract suspend fun deleteCapturesWithoutImages()

  /**
   * This is not suspend, so the update runs on the caller's thread.
   */
  @Query("UPDATE mlyImages SET upload_handle = :uploadHandle, upload_time= :uploadTime WHERE id=:id")
  abstract fun markUploaded(id: String, uploadHandle: String, uploadTime: Long)

  /**
   * An image is returned if it has no handle, no time, or a time strictly older than the
   * threshold. With a threshold of 1000, a time of 900 is returned and a time of 1000 is not.
   */
  @Query("SELECT * FROM mlyImages WHERE captureId = :captureId AND (upload_handle IS NULL OR upload_time IS NULL OR upload_time < :uploadExpirationThreshold) ORDER BY captureTimestampMillis ASC")
  abstract suspend fun getImagesToUpload(captureId: String, uploadExpirationThreshold : Long): List<MLYImageEntity>

}
