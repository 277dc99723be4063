/*
 * Packs each sequence's images into a VRS file, then uploads that file, one sequence at a time in
 * list order. For each sequence, upload reports Conversion Started, runs prepareSequence, then
 * reports Uploading Started and runs uploadSequences, stopping at the first non-success status and
 * returning it. Chunk callbacks add to bytesUploaded, and progressValue divides that by
 * bytesToUpload. Conversion must come before uploading because the upload session is built from
 * the data streams that prepareSequence stores on the sequence status.
 */
package com.brisaria.sdk.internal.upload.manager

import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.UploadStatus.Success
import com.brisaria.sdk.internal.upload.UploadStatus.VRSSuccess
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.internal.upload.manager.SequenceUploadState.Companion.StateStatus.Done
import com.brisaria.sdk.internal.upload.manager.SequenceUploadState.Companion.StateStatus.InProgress
import com.brisaria.sdk.internal.upload.manager.SequenceUploadState.Companion.StateStatus.Started
import com.brisaria.sdk.internal.upload.manager.SequenceUploadState.Conversion
import com.brisaria.sdk.internal.upload.manager.SequenceUploadState.Uploading
import com.brisaria.sdk.internal.upload.transfer.FileUploadManager
import com.brisaria.sdk.internal.upload.transfer.impl.FileUploadManagerImpl
import com.brisaria.sdk.internal.upload.transfer.impl.FileUploaderImpl
import com.brisaria.sdk.internal.upload.transfer.impl.SessionManagerImpl
import com.brisaria.sdk.internal.upload.transfer.impl.service.UploadService
import com.brisaria.sdk.internal.upload.transfer.impl.util.VrsWriter
import com.brisaria.sdk.internal.upload.util.CapturePropertiesHelper
import com.brisaria.sdk.internal.upload.util.VrsUtils
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.metadata.MAPOrganization
import com.brisaria.sdk.metadata.MAPUser
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.util.ExifUtils
import java.io.File

class SequenceUploadManagerImpl(
    override val sequences: List<MAPSequence>,
    private val user: MAPUser,
    private val org: MAPOrganization) : SequenceUploadManager {

    private val exifUtils = ExifUtils()
    /**
     * Computed once at construction: the VRS file length per sequence if the file exists, else the
     * sum of its image lengths. For example, no VRS file and images of 100 and 300 bytes give 400.
     */
    private val bytesToUpload =
        sequences.map { sequence ->
            File(sequence.vrsFilePath).takeIf { it.exists() }?.length()
                ?: sequence.images.sumOf { it.length() }
        }.sum()

    /**
     * Only ever increased, by each uploaded chunk size, and shared across all sequences.
     */
    override var bytesUploaded = 0L
        private set

    /**
     * Truncated percentage: for example, 150 of 400 bytes gives 0.375 * 100 = 37. With both values
     * at 0, 0/0 is NaN, which toInt turns into 0.
     */
    override val progressValue: Int get() =
        ((bytesUploaded.toFloat() / bytesToUpload) * 100).toInt()


    override suspend fun upload(
        progressCallback: (SequenceUploadState) -> Unit
    ): UploadStatus {

        // Starts as Success, so an empty sequence list returns Success without any callback.
        var state: UploadStatus = Success
        sequences.forEach { sequence ->
            progressCallback(
                Conversion(sequence, Started)
            )

            state = prepareSequence(sequence, progressCallback)

            // Only VRSSuccess lets this sequence go on to upload.
            when(state) {
                is VRSSuccess -> {
                    progressCallback(
                        Conversion(sequence, Done)
                    )
                }
                else -> {
                    // Because forEach is inline, this return leaves upload itself, so later
                    // sequences are neither converted nor uploaded.
                    return state
                }
            }

            progressCallback(
                Uploading(sequence, Started)
            )

            state = uploadSequences(sequence, progressCallback)

            // Only Success continues to the next sequence; any other status is returned at once.
            when(state) {
                is Success -> {
                    progressCallback(
                        Uploading(sequence, Done)
                    )
                }
                else -> {
                    return state
                }
            }

        }

        // Reached only when every sequence converted and uploaded, so this is a Success.
        return state
    }

    private fun prepareSequence(sequence: MAPSequence,
                                progressCallback: (SequenceUploadState) -> Unit): UploadStatus {

        // Stays VRSSuccess unless a pass fails; a later successful pass does not reset it, so one
        // failure fails the whole sequence.
        var state: UploadStatus = VRSSuccess

        val appName = sequence.appName
        val appVersion = sequence.appVersion

        // Stored on the sequence status so that createFileUploadManager can hand these streams to
        // SessionManagerImpl.
        val streams = mutableListOf(VrsWriter.DataStreamType.IMAGE)
        sequence.status.dataStreams = streams

        // The first lambda builds capture properties from each image's bytes, name, app, user,
        // sequence and organization and writes them into that image through exifUtils. The second
        // lambda receives each image with a pass flag and an exception.
        VrsUtils.packImagesToVrs(
            sequence.images,
            sequence.vrsFilePath,
            { imageFile ->
                val props =
                    CapturePropertiesHelper.createCaptureProperties(
                        imageFile.readBytes(),
                        imageFile.name,
                        appName,
                        appVersion,
                        user.userKey,
                        sequence.sequenceKey,
                        org
                    )

                exifUtils.addCaptureProperties(imageFile, props, imageFile.name)
            },
            { imageFile, pass, exception ->
                // the first image is kept, the other successfully processed images are removed
                if (pass && sequence.images[0] != imageFile) {
                    imageFile.delete()
                }

                // Deletion above runs only when this pass succeeded.
                if (!pass) {
                    // The lambda captures state, so this assignment changes what prepareSequence
                    // returns.
                    state = UploadStatusFailed.VRSFailed(exception)
                }
            }
        )

        MAPSdkLogger.v(
            TAG,
            "All files of ${sequence.path} processed successfully ${state is VRSSuccess}"
        )

        return state
    }

    private suspend fun uploadSequences(sequence: MAPSequence,
                                      progressCallback: (SequenceUploadState) -> Unit): UploadStatus {
        // A new manager, with its own default UploadService, is built for each sequence.
        val fileUploadManager = createFileUploadManager(sequence)
        // Only chunkSize is used from each chunk report; it feeds the shared byte counter, and
        // every chunk emits an Uploading InProgress event.
        return fileUploadManager.upload { _, chunkSize, _ ->
            bytesUploaded += chunkSize
            progressCallback(Uploading(sequence, InProgress))
        }
    }

    private fun createFileUploadManager(
        sequence: MAPSequence,
        uploadService: UploadService = UploadService()
    ): FileUploadManager {
        return FileUploadManagerImpl(
            FileUploaderImpl(
                file = File(sequence.vrsFilePath),
                accessToken = user.accessToken,
                sequenceKey = sequence.sequenceKey,
                uploadService = uploadService),
            SessionManagerImpl(
                uploadService = uploadService,
                accessToken = user.accessToken,
                orgKey = org.orgKeyForUpload,
                sequenceKey = sequence.sequenceKey,
                dataStreams = sequence.status.dataStreams)
        )
    }

    companion object {
        private const val TAG = "SequenceUploadManager"
    }
}
