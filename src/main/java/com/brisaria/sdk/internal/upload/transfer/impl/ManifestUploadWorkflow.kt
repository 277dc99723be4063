/*
 * Uploads every image of one capture, then a JSON manifest that lists their upload handles, then
 * stores the manifest handle on the upload session and closes it. upload() runs up to three
 * rounds, and each round fetches the images that still need uploading. It passes them to
 * uploadDependencies, which starts uploadImage jobs on the IO dispatcher, at most ten at once, and
 * shares one AtomicBoolean cancel flag among them. After each round, upload() re-reads all images
 * and moves on to uploadManifest only when every image has a fresh, non-blank handle.
 */
package com.brisaria.sdk.internal.upload.transfer.impl

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.brisaria.sdk.controler.MLYImageController
import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.internal.upload.transfer.BrisariaUploadWorkflow
import com.brisaria.sdk.internal.upload.transfer.UploadSessionManager
import com.brisaria.sdk.internal.upload.transfer.impl.service.model.Manifest
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.sequence.MLYImage
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Semaphore

internal class ManifestUploadWorkflow(
    private val dataUploader: DataUploaderImpl,
    private val uploadSessionManager: UploadSessionManager,
    private val capture: MLYCapture,
    private val imageController: MLYImageController,
    private val isRequestedNetworkAvailable: () -> Boolean,
) : BrisariaUploadWorkflow {

    /**
     * The lambda is called on every read, so each upload job checks the network state as it is
     * when that job starts.
     */
    private val requestedNetworkAvailable: Boolean
        get() = isRequestedNetworkAvailable()

    @SuppressLint("AvoidVanillaCoroutineDispatcher")
    override suspend fun upload(
        progressCallback: (Long) -> Unit,
    ): UploadStatus {
        val capture = capture
        val captureId = capture.id

        // upload images
        MAPSdkLogger.d(TAG, "Starting upload for $captureId")
        // The counter is decremented before each upload attempt, so the loop makes at most
        // NUMBER_OF_RETRIES attempts.
        var retry = NUMBER_OF_RETRIES
        // An image uploaded before this threshold counts as expired and must be uploaded again.
        // For example, if now is 200,000,000 ms, the threshold is 27,200,000 ms.
        val expirationTime = System.currentTimeMillis() - TWO_DAYS_MILLIS
        var wholeSequenceHandles: List<String>? = null
        do {
            val imagesToUpload = imageController.getImagesToUpload(captureId, expirationTime)
            // Only the first round reports progress, so bytes sent in retry rounds are never
            // passed to progressCallback.
            val callback: ((Long) -> Unit)? = if (retry == NUMBER_OF_RETRIES) {
                MAPSdkLogger.d(TAG, "Starting uploading ${imagesToUpload.size} images for $captureId")
                progressCallback
            } else {
                MAPSdkLogger.d(TAG, "Uploading retry ${NUMBER_OF_RETRIES - retry} for $captureId with ${imagesToUpload.size} left")
                null
            }

            if (callback != null) {
                // The first report is the bytes already done: total size minus the pending files
                // that still exist. For example, 10 MB total with 4 MB pending reports 6 MB. After
                // that, each uploaded image reports its own file length.
                val bytesTotal = capture.sizeInBytes
                val bytesLeft = imagesToUpload.sumOf {
                    val file = File(it.path)
                    if (file.exists()) file.length() else 0
                }
                callback.invoke(bytesTotal - bytesLeft)
            }

            retry--
            if (imagesToUpload.isEmpty() || uploadDependencies(captureId, imagesToUpload, callback) != null) {
                // we uploaded images/entities or no files were left
                yield()
                // All images are re-read, not just the pending ones, so the check also covers
                // images uploaded in earlier sessions whose handles may have expired since.
                val images = imageController.getImages(captureId)
                val gotAllUploaded = images
                    .filter { !it.requiresUploading(expirationTime) }
                val isUploadComplete = gotAllUploaded.size == images.size
                if (!isUploadComplete) {
                    MAPSdkLogger.d(TAG, "Uploaded $captureId requires more data to upload/re-upload")
                }
                // A null result keeps the loop going. A capture with no images yields an empty
                // list, which is handled below.
                wholeSequenceHandles = if (isUploadComplete) {
                    gotAllUploaded.mapNotNull { it.uploadHandle }
                } else {
                    null
                }
            }
        } while (wholeSequenceHandles == null && retry > 0)

        // The loop has used up its rounds without every image getting a valid handle.
        if (wholeSequenceHandles == null) {
            return UploadStatusFailed.Failed(
                3404013,
                "Failed to upload image files"
            )
        }

        // upload manifest
        MAPSdkLogger.d(TAG, "Uploaded $captureId, no changes detected, uploading manifest")
        if (wholeSequenceHandles.isEmpty()) {
            // no uploaded image has a handle to put into the manifest
            return UploadStatusFailed.Failed(-1, "No handles to upload (concurrency or just a user removed everything?)")
        }
        val manifestHandle = uploadManifest(
            handles = wholeSequenceHandles,
        ) ?: return UploadStatusFailed.Failed(3404013, "Failed to upload manifest")

        // close session
        val session = uploadSessionManager.openSessionWithoutResume()
        session.vrsFileHandle = manifestHandle

        MAPSdkLogger.d(TAG, "Upload finished for $captureId")
        return uploadSessionManager.closeSession()
    }

    private fun MLYImage.requiresUploading(
        uploadExpirationThreshold: Long,
    ): Boolean {
        // A null upload time counts as 0, which is always below the threshold, so an image that
        // was never uploaded always needs uploading.
        return (uploadTime ?: 0L) < uploadExpirationThreshold || uploadHandle.isNullOrBlank()
    }

    private suspend fun uploadManifest(
        handles: List<String>,
    ): String? {
        // The same random id serves as the session key and as the file name suffix.
        val manifestId = UUID.randomUUID().toString()

        // create manifest
        val manifest = Manifest(imageHandles = handles)
        val content = Gson().toJson(manifest)

        MAPSdkLogger.d(TAG, "Uploading manifest with ${handles.size} handles")
        val fileName = "manifest_$manifestId"
        return dataUploader.upload(
            data = content,
            sessionKey = manifestId,
            fileName = fileName,
        ).fileHandle
    }

    private suspend fun uploadDependencies(
        captureId: String,
        images: List<MLYImage>,
        progressCallback: ((Long) -> Unit)?,
    ): List<String>? {
        // The launch loop runs on the Default dispatcher, while each upload job runs on IO.
        val uploadResults = withContext(Dispatchers.Default) {
            // If any job fails, this flag is set, which stops new jobs from launching and makes
            // jobs that have not started yet return null.
            val isUploadingCancelled = AtomicBoolean(false)
            // Each launch first acquires a permit, and the job releases it in finally. Once ten
            // uploads are running, the loop suspends at acquire.
            val semaphore = Semaphore(LIMIT_PARALLEL_UPLOADS)
            val uploadingJobs = ArrayList<Deferred<String?>>(images.size)

            for (i in images.indices) {
                val image = images[i]
                val file = File(image.path)
                // A missing file gets no job, so the results end up shorter than images and this
                // round returns null.
                if (!file.exists()) {
                    MAPSdkLogger.d(TAG, "File ${image.path} does not exist, skipping")
                    continue
                }

                // The empty list is shorter than images, which makes this round count as failed.
                if (isUploadingCancelled.get()) {
                    MAPSdkLogger.d(TAG, "Uploading cancelled")
                    return@withContext emptyList()
                }

                semaphore.acquire()
                uploadingJobs.add(async(Dispatchers.IO) {
                    MAPSdkLogger.v(TAG, "Uploading $i from $captureId")
                    try {
                        if (requestedNetworkAvailable) {
                            // uploadImage marks the image as uploaded itself, so the handle is
                            // saved even if a later image in this round fails.
                            uploadImage(
                                isCancelled = { isUploadingCancelled.get() },
                                setCancelled = { isUploadingCancelled.set(true) },
                                image = image,
                                file = file,
                                progressCallback = progressCallback,
                            )
                        } else {
                            MAPSdkLogger.d(TAG, "Requested network is not available, cancelling the upload")
                            isUploadingCancelled.set(true)
                            null
                        }
                    } catch (e: Exception) {
                        MAPSdkLogger.d(TAG, "Exception while uploading")
                        isUploadingCancelled.set(true)
                        null
                    } finally {
                        semaphore.release()
                    }
                })
            }

            // If waiting is cancelled, the empty result makes this round count as failed.
            try {
                uploadingJobs.awaitAll()
            } catch (e: CancellationException) {
                MAPSdkLogger.w(TAG, "Uploading jobs of manifest got cancelled")

                // mark upload as cancelled, so new images won't be uploading
                isUploadingCancelled.set(true)

                // return emptyList() to indicate that uploading got cancelled
                emptyList()
            }
        }

        val filteredUploadResults = uploadResults.filterNotNull()

        // check if all images were uploaded
        return if (filteredUploadResults.size != images.size) {
            null
        } else {
            filteredUploadResults
        }
    }

    private suspend fun uploadImage(
        isCancelled: () -> Boolean,
        setCancelled: () -> Unit,
        image: MLYImage,
        file: File,
        progressCallback: ((Long) -> Unit)?,
    ): String? {
        // The timestamp and UUID together give each upload attempt its own session key and file
        // name.
        val imageId = "${System.currentTimeMillis()}_${UUID.randomUUID()}"

        // Checking before reading the file avoids loading bytes for an upload that another job has
        // already called off.
        if (isCancelled()) {
            return null
        }

        // The whole image is held in memory for the upload, and up to ten images may be held at
        // once.
        val content = file.readBytes()
        val fileHandleUnsafe: String? = dataUploader.upload(
            data = content,
            sessionKey = imageId,
            fileName = "image_$imageId",
        ).fileHandle
        // A missing handle sets the shared flag, so the other jobs stop as well.
        val fileHandle = fileHandleUnsafe ?: run {
            setCancelled()
            return null
        }

        // Saving the handle here lets a later getImages in upload() see this image as done, and
        // lets a retry round skip it.
        imageController.markUploaded(
            id = image.id,
            uploadHandle = fileHandle,
        )
        progressCallback?.invoke(file.length())

        return fileHandle
    }

    companion object {
        private const val NUMBER_OF_RETRIES: Int = 3

        /**
         * Two days in milliseconds, which is 172,800,000.
         */
        private const val TWO_DAYS_MILLIS = 3600 * 24 * 2 * 1000L

        private const val TAG = "ManifestUploadWorkflow"

        // maximum number of images uploaded at the same time
        private const val LIMIT_PARALLEL_UPLOADS = 10
    }

}
