/*
 * Turns each sequence into a VRS file and then uploads those files. prepareSequences packs the
 * images, plus wifi scan files when the SDK config allows sending wifi data, stamping capture
 * properties into every image on the way. It records the stream types it packed in
 * sequence.status.dataStreams. createFileUploadManager later reads those stream types and the same
 * vrsFilePath, so prepareSequences must finish before uploadSequences. Sequences are handled one
 * at a time, in list order, in both steps.
 */
package com.brisaria.sdk.internal.upload

import com.brisaria.sdk.BrisariaSdk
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
import com.brisaria.sdk.wifi.WifiCollectionUtils
import java.io.File

/**
 * Manages the preparation and uploading of image sequences to Brisaria
 *
 * @param sequences complete sequences that are ready for the [prepareSequences] step
 * @param user the current Brisaria user (accessToken must be nonNull)
 * @param org the current Brisaria org (orgKeyForUpload must be nonNull)
 */
internal class SequencesUploadManagerImpl(
    override val sequences: List<MAPSequence>,
    private val user: MAPUser,
    private val org: MAPOrganization
) : SequencesUploadManager {

    /**
     * One instance is reused for every image of every sequence.
     */
    private val exifUtils = ExifUtils()

    override suspend fun prepareSequences(
        onSequencePreparingConversionCallback: (MAPSequence) -> Unit,
        onSequenceConverted: (MAPSequence, Boolean) -> Unit
    ) {
        sequences.forEach { sequence ->
            onSequencePreparingConversionCallback(sequence)
            // The per-image callback below writes to this flag with AND, so a single failed image
            // makes the whole sequence report false; it stays true if that callback is never
            // invoked.
            var allProcessedSuccessfully = true
            val appName = sequence.gpxLogger.appName
            val appVersion = sequence.gpxLogger.version
            val dataTypesForSequence = mutableListOf<VrsWriter.DataStreamType>()

            // IMAGE is always first, so the list ends up as [IMAGE] or [IMAGE, WIFI].
            dataTypesForSequence.add(VrsWriter.DataStreamType.IMAGE)
            // wifi scans are only packed when the SDK config allows sending wifi data
            val wifiFiles = WifiCollectionUtils.filterWifiFiles(
                sequence.directory
            ).takeIf { BrisariaSdk.config.sendWifiData() } ?: arrayOf()
            if (wifiFiles.isNotEmpty()) {
                dataTypesForSequence.add(VrsWriter.DataStreamType.WIFI)
            }

            // SessionManagerImpl reads this list when the upload session is created, so it must be
            // set before uploadSequences runs.
            sequence.status.dataStreams = dataTypesForSequence

            // The first lambda rewrites each image's bytes with capture properties built from the
            // gpx logger's app name and version, the user key, the sequence key and the org. The
            // second lambda receives each file's outcome.
            VrsUtils.packImagesToVrs(
                sequence.images,
                wifiFiles,
                sequence.vrsFilePath,
                { fileName: String, image: ByteArray ->
                    exifUtils.addCaptureProperties(
                        image,
                        CapturePropertiesHelper.createCaptureProperties(
                            image,
                            fileName,
                            appName,
                            appVersion,
                            user.userKey,
                            sequence.nonNullSequenceKey,
                            org,
                        ),
                        fileName
                    )
                },
                { imageFile: File, success: Boolean ->
                    // the first image of the sequence is kept, all other successfully processed images are removed
                    if (success && sequence.images.get(0) != imageFile) {
                        // Failed images stay on disk. The first image is never deleted.
                        imageFile.delete()
                    }
                    allProcessedSuccessfully = allProcessedSuccessfully && success
                }
            )

            // This runs only after every image of this sequence has gone through the packing call,
            // and before the next sequence starts.
            onSequenceConverted(sequence, allProcessedSuccessfully)

            MAPSdkLogger.v(
                TAG,
                "All files of ${sequence.path} processed successfully $allProcessedSuccessfully"
            )
        }
    }

    override suspend fun uploadSequences(
        onSequenceUploadStarted: suspend (sequence: MAPSequence) -> Unit,
        sequenceUploadProgress: (sequence: MAPSequence, bytesUploaded: Long, percentage: Int) -> Unit,
        onSequenceUploaded: suspend (sequence: MAPSequence, success: Boolean) -> Unit
    ) {
        // Each upload suspends until it finishes, so sequences go up strictly one after another.
        sequences.forEach { sequence ->
            onSequenceUploadStarted(sequence)
            // A fresh manager is built for each sequence, pointing at that sequence's VRS file.
            val uploadManager = createFileUploadManager(sequence)
            // The Boolean returned by upload becomes the success flag. The first progress argument
            // is dropped, and progress is re-emitted with the sequence attached.
            onSequenceUploaded(
                sequence,
                uploadManager.upload { _, bytesUploaded, percentage ->
                    sequenceUploadProgress(sequence, bytesUploaded, percentage)
                }
            )
        }
    }

    /**
     * The default UploadService is created once per call and shared by the uploader and the
     * session manager.
     */
    private fun createFileUploadManager(
        sequence: MAPSequence,
        uploadService: UploadService = UploadService()
    ): FileUploadManager = FileUploadManagerImpl(
        FileUploaderImpl(
            File(sequence.vrsFilePath),
            user.accessToken,
            sequence.nonNullSequenceKey,
            uploadService
        ),
        SessionManagerImpl(
            uploadService,
            user.accessToken,
            org.orgKeyForUpload,
            sequence.nonNullSequenceKey,
            sequence.status.dataStreams
        )
    )

    companion object {
        // Simple class name, used as the log tag.
        private val TAG = SequencesUploadManagerImpl::class.java.simpleName
    }
}
