/*
 * Implements MLYImageController on top of the captures DAO and an optional images data store,
 * mapping between MLYImageEntity and MLYImage. saveImage writes the bytes first, then inserts the
 * row and updates its capture. deleteImage removes the file and the row, keeps the capture's
 * count, size and preview in step, and drops the capture once it has no images left. rotateImage
 * and both cleanDeletedImages overloads go through checkImageExistenceOnDisk, which deletes
 * records whose files are missing.
 */
package com.brisaria.sdk.controler

import androidx.exifinterface.media.ExifInterface

import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.database.MLYCapturesDao
import com.brisaria.sdk.database.entity.MLYImageEntity
import com.brisaria.sdk.internal.utils.storage.ImagesDataStore
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.mappers.asMLYImage
import com.brisaria.sdk.mappers.asMLYImageEntity
import com.brisaria.sdk.sequence.MLYImage
import com.brisaria.sdk.util.ExifUtils

import java.io.File
import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest

/**
 * What is the period of time after which the file system and database
 * are allowed to be inconsistent.
 * E.g If we check to delete deleted images older than 6 months, this
 * is the period of time that we allow them to be inconsistent.
 */
private const val DATABASE_FILESYSTEM_EXPIRATION_PERIOD_IN_MILLISECONDS =
    1_000L * 60 * 60 * 24 * 183

/**
 * Only saveImage needs the data store. The DAO defaults to the one from the SDK's captures
 * database.
 */
internal class MLYImageControllerImpl(
    val imageSaveDataStore: ImagesDataStore? = null,
    val dao: MLYCapturesDao = BrisariaSdk.mlyCapturesDatabase.mlyCapturesDao(),
) : MLYImageController {

    /**
     * transformLatest maps each list the DAO emits; if a newer list arrives during mapping, the
     * older mapping is cancelled.
     */
    override suspend fun getImagesAsFlow(): Flow<List<MLYImage>> =
        dao.getImagesAsFlow().transformLatest { entities ->
            emit(entities.map { it.asMLYImage() })
        }

    override suspend fun getImagesAsFlow(captureId: String): Flow<List<MLYImage>> =
        dao.getImagesAsFlow(captureId).transformLatest { entities ->
            emit(entities.map { it.asMLYImage() })
        }

    override suspend fun getImages(captureId: String): List<MLYImage> =
        dao.getImages(captureId).map { it.asMLYImage() }

    override suspend fun getImagesToUpload(
        captureId: String,
        uploadExpirationThreshold: Long
    ): List<MLYImage> =
        dao.getImagesToUpload(
            captureId, uploadExpirationThreshold = uploadExpirationThreshold
        ).map { it.asMLYImage() }

    /**
     * Besides IOException, it throws UnsupportedOperationException when no data store was given.
     * It writes nothing when the capture id is unknown.
     */
    @Throws(IOException::class)
    override suspend fun saveImage(
        captureId: String,
        imageId: String,
        imageTimeStamp: Long,
        imageName: String,
        mimeType: String,
        image: ByteArray,
        latitude: Double,
        longitude: Double,
        heading: Float,
        rotationDegrees: Int
    ) {
        if (imageSaveDataStore == null) {
            throw UnsupportedOperationException("Image save data store is not passed to the controller")
        }
        val capture = dao.getCapture(captureId) ?: return

        // The file is stored under the capture's name before any database change, so the entity
        // can keep the path the store returns.
        val savedImageUri = imageSaveDataStore.saveImage(
            capture.name, imageTimeStamp, imageName, mimeType, image
        )
        val imageEntity = MLYImageEntity(
            id = imageId,
            captureId = captureId,
            captureTimestampMillis = imageTimeStamp,
            path = savedImageUri,
            sizeInBytes = image.size.toLong(),
            latitude = latitude,
            longitude = longitude,
            heading = heading,
            rotationDegrees = rotationDegrees,
            uploadHandle = null,
            uploadTime = null
        )

        dao.insertImageAndUpdateCapture(imageEntity, capture)
    }

    override suspend fun markUploaded(id: String, uploadHandle: String) {
        // The upload time is the device clock at the moment of the call.
        dao.markUploaded(
            id = id,
            uploadHandle = uploadHandle,
            uploadTime = System.currentTimeMillis()
        )
    }

    /**
     * Returns the file-deletion result only when at least one database row was removed. If no row
     * matched, or anything throws, it returns false.
     */
    override suspend fun deleteImage(image: MLYImage): Boolean {
        try {
            val imageDeleted = File(image.path).delete()
            if (dao.deleteImage(image.id) > 0) {
                dao.getCapture(image.captureId)?.let { capture ->
                    val numberOfImages = capture.imageCount - 1
                    // Example: a capture of 3 images and 30 MB that loses a 10 MB image becomes 2
                    // images and 20 MB. At a count of 0 the capture itself is deleted.
                    if (numberOfImages > 0) {
                        val previewImagePath = if (capture.previewImagePath != image.path) {
                            capture.previewImagePath
                        } else {
                            // The preview changes only when it pointed at the deleted file. The
                            // replacement is queried after the row is gone.
                            dao.getFirstImageOfCapture(capture.id)?.path
                        }
                        dao.updateLocalCapture(
                            capture = capture.copy(
                                previewImagePath = previewImagePath,
                                imageCount = numberOfImages,
                                sizeInBytes = capture.sizeInBytes - image.sizeInBytes
                            )
                        )
                    } else {
                        dao.deleteCapture(capture.id)
                    }
                }
                return imageDeleted
            }
        } catch (exception: Exception) {
            MAPSdkLogger.e(TAG, exception)
        }

        return false
    }

    override suspend fun rotateImage(image: MLYImage): Boolean {
        val mlyImageEntity = image.asMLYImageEntity()
        // The default expiry check may itself delete the record of a missing old image. Rotation
        // is then skipped and false is returned.
        return if (this.checkImageExistenceOnDisk(mlyImageEntity)) {
            val file = File(image.path)
            val exifInterface = ExifInterface(file)
            val rotateImageResult = ExifUtils.rotateImage(true, exifInterface)

            // The record takes the rotation read back from EXIF and loses its upload handle and
            // time, even when rotation reports failure.
            dao.updateImage(
                image = image.copy(
                    rotationDegrees = exifInterface.rotationDegrees,
                    uploadHandle = null,
                    uploadTime = null
                ).asMLYImageEntity()
            )

            rotateImageResult
        } else {
            false
        }
    }

    override suspend fun cleanDeletedImages(cleanOnlyExpired: Boolean) {
        // Each stored image goes through the existence check, which deletes the missing ones.
        dao.getImages().forEach { checkImageExistenceOnDisk(it, cleanOnlyExpired) }
    }

    override suspend fun cleanDeletedImages(captureId: String, cleanOnlyExpired: Boolean) {
        dao.getImages(captureId).forEach { checkImageExistenceOnDisk(it, cleanOnlyExpired) }
    }

    // return true if image exits on disk
    private suspend fun checkImageExistenceOnDisk(
        image: MLYImageEntity,
        cleanOnlyExpired: Boolean = true
    ): Boolean {
        val imageFile = File(image.path)
        if (!imageFile.exists()) {
            // delete entry from the database marking images older than 183 days as deleted
            val timeDifference = System.currentTimeMillis() - image.captureTimestampMillis
            // When cleanOnlyExpired is false, any missing file is deleted. Otherwise only files
            // older than 15811200000 ms, which is 183 days, are deleted: an image taken 200 days
            // ago is removed, while one from 10 days ago stays.
            if (!cleanOnlyExpired || timeDifference > 15811200000L) {
                deleteImage(image.asMLYImage())
            }
        } else {
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "MLYImageControllerImpl"
    }
}
