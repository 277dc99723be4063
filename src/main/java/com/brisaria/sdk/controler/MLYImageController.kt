package com.brisaria.sdk.controler

import androidx.annotation.WorkerThread
import com.brisaria.sdk.sequence.MLYImage
import kotlinx.coroutines.flow.Flow
import java.io.IOException

/**
 * Every call suspends and is marked for a worker thread. saveImage declares IOException, so
 * callers writing image bytes must handle write failures.
 */
interface MLYImageController {

    @WorkerThread
    suspend fun getImages(captureId: String): List<MLYImage>

    @WorkerThread
    suspend fun getImagesAsFlow(): Flow<List<MLYImage>>

    @WorkerThread
    suspend fun getImagesAsFlow(captureId: String): Flow<List<MLYImage>>

    @WorkerThread
    suspend fun getImagesToUpload(captureId: String, uploadExpirationThreshold: Long): List<MLYImage>

    /**
     * @param uploadHandle The file_handle returned by the Brisaria Image Upload service
     */
    @WorkerThread
    suspend fun markUploaded(id: String, uploadHandle: String)

    /**
     * Deletes an image from density, and from the data store.
     * @return True if the image was deleted, else false.
     */
    @WorkerThread
    suspend fun deleteImage(image: MLYImage): Boolean

    /**
     * @param image The MLYImage object with the absolute path on disk
     * pointing to the image to rotate.
     * @return True if the image was rotated, else false.
     */
    @WorkerThread
    suspend fun rotateImage(image: MLYImage): Boolean

    /**
     * @param imageData The encoded image bytes to save.
     */
    @WorkerThread
    @Throws(IOException::class)
    suspend fun saveImage(
        captureSessionId: String,
        brisariaId: String,
        timestamp: Long,
        filename: String,
        mimeType: String,
        imageData: ByteArray,
        latitude: Double,
        longitude: Double,
        bearing: Float,
        orientation: Int,
    )

    /**
     * Removes any images that have no matching database entry
     */
    @WorkerThread
    suspend fun cleanDeletedImages(captureId: String, cleanOnlyExpired: Boolean = true)

    /**
     * Removes any captures that have been deleted from density
     */
    @WorkerThread
    suspend fun cleanDeletedImages(cleanOnlyExpired: Boolean = true)
}
