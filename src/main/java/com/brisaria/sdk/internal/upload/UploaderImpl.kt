package com.brisaria.sdk.internal.upload

import com.brisaria.sdk.controler.MLYImageController
import com.brisaria.sdk.internal.upload.transfer.BrisariaUploadWorkflow
import com.brisaria.sdk.internal.upload.transfer.impl.DataUploaderImpl
import com.brisaria.sdk.internal.upload.transfer.impl.FileUploaderImpl
import com.brisaria.sdk.internal.upload.transfer.impl.ManifestUploadWorkflow
import com.brisaria.sdk.internal.upload.transfer.impl.UploadSessionManagerImpl
import com.brisaria.sdk.internal.upload.transfer.impl.VrsUploadWorkflow
import com.brisaria.sdk.internal.upload.transfer.impl.service.UploadService
import com.brisaria.sdk.internal.upload.transfer.impl.util.VrsWriter
import com.brisaria.sdk.internal.upload.util.CapturePropertiesHelper
import com.brisaria.sdk.internal.upload.util.VrsUtils
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.metadata.MAPOrganization
import com.brisaria.sdk.metadata.MAPUser
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.util.ExifUtils
import java.io.File

internal class UploaderImpl(
    override val captures: List<MLYCapture>,
    private val user: MAPUser,
    private val org: MAPOrganization,
    private val imagesController: MLYImageController,
    private val preferUploadingWithManifest: Boolean,
    private val isRequestedNetworkAvailable: () -> Boolean,
) : Uploader {

    override val requestedNetworkAvailable: Boolean
        get() = isRequestedNetworkAvailable()

    /**
     * Computed once from the declared capture sizes, so it does not follow later changes on disk.
     */
    private val bytesToUpload = captures.sumOf { it.sizeInBytes }

    /**
     * Percentage of the whole batch, capped at 100 when counted bytes exceed the declared total.
     * Example: 250 of 1000 bytes gives 25. A zero total gives NaN, which becomes 0, or infinity,
     * which the cap turns into 100.
     */
    override val progressValue: Int get() = minOf(100, (bytesUploaded / bytesToUpload.toFloat() * 100).toInt())

    override var bytesUploaded = 0L
        private set

    private val exifUtils = ExifUtils()

    override suspend fun upload(progressCallback: (CaptureUploadState) -> Unit): UploadStatus {
        // Stays Success only if every capture uploads.
        var lastStatus: UploadStatus = UploadStatus.Success
        for (capture in captures) {
            // Decide if we convert the images to VRS or not
            val noVrsFileOnDisk = !File(capture.vrsFilePath).exists()
            // The manifest path is taken only when no VRS file exists and the preference is set.
            // In every other case the images are packed into VRS first, even if a VRS file is
            // already present.
            val shouldUploadWithManifest =
                noVrsFileOnDisk && preferUploadingWithManifest

            val performConversion = !shouldUploadWithManifest

            MAPSdkLogger.d(TAG, "Uploading capture ${capture.id}")
            if (performConversion) {
                progressCallback(
                    CaptureUploadState.Conversion(
                        capture,
                        CaptureUploadState.StateStatus.Started
                    )
                )
                val uploadStatus =
                    prepareCapture(capture, progressCallback = progressCallback)
                // A failed conversion stops the whole batch. Later captures are not attempted, and
                // the conversion failure is returned.
                if (uploadStatus == UploadStatus.VRSSuccess) {
                    progressCallback(
                        CaptureUploadState.Conversion(
                            capture,
                            CaptureUploadState.StateStatus.Done
                        )
                    )
                    MAPSdkLogger.v(TAG, "Capture ${capture.id} converted successfully")
                } else {
                    MAPSdkLogger.i(TAG, "Capture ${capture.id} conversion failed")
                    lastStatus = uploadStatus
                    break
                }
            }

            progressCallback(
                CaptureUploadState.Uploading(
                    capture,
                    CaptureUploadState.StateStatus.Started
                )
            )

            // Checked after Uploading Started has been reported, so a stopped capture sees Started
            // with no matching Done.
            if (!requestedNetworkAvailable) {
                lastStatus = UploadStatus.Stopped
                break
            }

            lastStatus = if (shouldUploadWithManifest) {
                uploadWithManifest(capture = capture, progressCallback = progressCallback)
            } else {
                uploadCapturePackedInVrs(capture = capture, progressCallback = progressCallback)
            }

            if (lastStatus == UploadStatus.Success) {
                MAPSdkLogger.d(
                    TAG,
                    "Capture ${capture.id} has been uploaded successfully"
                )
                progressCallback(
                    CaptureUploadState.Uploading(
                        capture,
                        CaptureUploadState.StateStatus.Done
                    )
                )
            } else {
                MAPSdkLogger.d(TAG, "Failed to upload capture ${capture.id}")
                // The first failed upload ends the loop, and its status is returned. An empty
                // capture list returns Success.
                break
            }
        }
        return lastStatus
    }

    /**
     * Method that prepares a capture for upload by packaging its contents into a VRS file.
     * This method loads images from the image controller, reads the properties of each image, and packs them into a VRS file.
     * It also deletes the processed image files from disk.
     *
     * @param capture The capture to prepare for upload.
     * @param progressCallback A callback function to receive progress updates.
     * @return The status of the capture preparation. Returns VrsSuccess if the preparation is successful, otherwise returns an UploadStatus object with details of the failure.
     */
    private suspend fun prepareCapture(
        capture: MLYCapture,
        progressCallback: (CaptureUploadState) -> Unit,
    ): UploadStatus {
        // Optimistically assume the capture has been successfully packed in VRS.
        var processingStatus: UploadStatus = UploadStatus.VRSSuccess

        val appName = capture.appName
        val appVersion = capture.appVersion

        val imageList = imagesController.getImages(capture.id)
        VrsUtils.packImagesToVrs(
            images = imageList.map { File(it.path) },
            vrsFilePath = capture.vrsFilePath,
            onPrepareVrsSave = { image ->
                exifUtils.addCaptureProperties(
                    image = image,
                    uploadCaptureProperties = CapturePropertiesHelper.createCaptureProperties(
                        image = image.readBytes(),
                        fileName = image.name,
                        appName = appName,
                        appVersion = appVersion,
                        userKey = user.userKey,
                        sequenceUuid = capture.id,
                        org = org,
                    ),
                    name = image.name,
                )
            },
            onFileProcessed = { imageFile, wasProcessed, exception ->
                // Do not delete the capture preview.
                if (capture.previewImagePath != imageFile.path){
                    // Only images that were packed are deleted, so unpacked ones stay on disk. The
                    // preview image is kept whatever happens.
                    if(wasProcessed){
                        imageFile.delete()
                    }
                }

                // If all the files have not been successfully packed, do not track the capture as VRS packed.
                if (!wasProcessed) {
                    // Any single failure marks the whole capture as failed, and later successes do
                    // not reset it. When several files fail, the exception from the last one is
                    // kept.
                    processingStatus = UploadStatusFailed.VRSFailed(exception)
                }
            },
        )
        // Runs after packing whatever the result. Images that were not uploaded are kept in the
        // controller.
        imagesController.cleanDeletedImages(capture.id, cleanOnlyExpired = true)
        MAPSdkLogger.v(
            TAG,
            "All files of ${capture.privateFolderPath} processed successfully ${processingStatus == UploadStatus.VRSSuccess}"
        )

        return processingStatus
    }

    /**
     * Method that uploads a capture using a manifest, while simultaneously tracking the upload progress.
     * Each uploaded chunk generates a progress callback.
     *
     * @param capture The [MLYCapture] object representing the capture to be uploaded.
     * @param uploadService The [UploadService] instance used for the upload. This allows stubbing of the upload process.
     * @param progressCallback A callback function to track the upload progress.
     *
     * @return The [UploadStatus] object indicating the status of the upload process.
     */
    private suspend fun uploadWithManifest(
        capture: MLYCapture,
        uploadService: UploadService = UploadService(),
        progressCallback: (CaptureUploadState) -> Unit,
    ): UploadStatus {
        // Each call builds its own UploadService unless one is passed in.
        val dataUploader = DataUploaderImpl(user.accessToken, uploadService = uploadService)
        val sessionManager = UploadSessionManagerImpl(
            webService = uploadService,
            accessToken = user.accessToken,
            orgKey = org.orgKeyForUpload,
            sequenceKey = capture.id,
            dataStreams = listOf(VrsWriter.DataStreamType.MANIFEST)
        )

        // The workflow gets the network check itself rather than a snapshot, so it can react to
        // the network dropping mid-upload.
        return ManifestUploadWorkflow(
            dataUploader = dataUploader,
            uploadSessionManager = sessionManager,
            capture = capture,
            imageController = imagesController,
            isRequestedNetworkAvailable = isRequestedNetworkAvailable
        ).upload { uploadedBytes ->
            bytesUploaded += uploadedBytes
            // bytesUploaded is never reset, so it accumulates across all captures and feeds the
            // batch-wide progressValue.
            progressCallback(
                CaptureUploadState.Uploading(capture, CaptureUploadState.StateStatus.InProgress)
            )
        }
    }

    /**
     * Method that uploads a capture packed in a VRS file, while simultaneously tracking the upload progress.
     * Each uploaded chunk generates a progress callback.
     *
     * @param capture The [MLYCapture] object representing the capture to be uploaded.
     * @param progressCallback A callback function to track the upload progress.
     *
     * @return The [UploadStatus] object indicating the status of the upload process.
     */
    private suspend fun uploadCapturePackedInVrs(
        capture: MLYCapture,
        progressCallback: (CaptureUploadState) -> Unit,
    ): UploadStatus {

        val fileUploader = createFileUploadManager(capture = capture)

        // Adds to the same batch-wide counter as the manifest path.
        return fileUploader.upload { uploadedBytes ->
            bytesUploaded += uploadedBytes
            progressCallback(
                CaptureUploadState.Uploading(capture, CaptureUploadState.StateStatus.InProgress)
            )
        }
    }

    private fun createFileUploadManager(
        capture: MLYCapture,
        uploadService: UploadService = UploadService(),
    ): BrisariaUploadWorkflow {

        val fileUploader = FileUploaderImpl(
            file = File(capture.vrsFilePath),
            accessToken = user.accessToken,
            sessionKey = capture.id,
            uploadService = uploadService
        )

        // The session is opened for the IMAGE stream, while the manifest path uses MANIFEST. Both
        // use the organization upload key.
        val sessionManager = UploadSessionManagerImpl(
            webService = uploadService,
            accessToken = user.accessToken,
            orgKey = org.orgKeyForUpload,
            sequenceKey = capture.id,
            dataStreams = listOf(VrsWriter.DataStreamType.IMAGE)
        )

        return VrsUploadWorkflow(
            fileUploader = fileUploader,
            uploadSessionManager = sessionManager
        )
    }

    companion object {
        private const val TAG = "SequenceUploadManager"
    }
}
