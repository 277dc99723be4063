/*
 * Schedules uploads of stored captures as one unique WorkManager job and turns that job's progress
 * into a flow. uploadSequences loads captures from the controller. scheduleFrom filters them by
 * upload state and marks each kept one as scheduled. getCommonPaths reduces their folders to
 * parent directories, and createRequest packs user, organization and params as JSON into a
 * SequenceUploadWorker request. WORK_TAG is both the unique work name and the tag, so
 * checkRunning, the progress flow and stopAllUploads all see the same job.
 */
package com.brisaria.sdk.upload

import android.app.Application
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.internal.upload.workers.SequenceUploadWorker
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.metadata.MAPOrganization
import com.brisaria.sdk.metadata.MAPUser
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.sequence.MLYCaptureState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class BrisariaUploadManagerImpl(
    private val application: Application,
    internal val uploadCallback: BrisariaUploadManager.UploadCallback,
) : BrisariaUploadManager {

    private val gson = Gson()
    /**
     * Set by stopAllUploads and cleared by callbackOnCancelled, so only the first cancellation
     * reported after a user stop carries true.
     */
    private var userStoppedUploads: Boolean = false

    override val uploadProgressDataFlow: Flow<UploadProgressData> =
        WorkManager.getInstance(application)
            .getWorkInfosByTagFlow(WORK_TAG)
            .map { workInfos ->
                var uploadedBytes = 0L
                var totalBytes = 0L
                // Work infos are read in order and later values overwrite earlier ones; a
                // cancelled entry zeroes both counters, but a later entry can set them again. For
                // example, [running 100/500, cancelled] gives 0/0, while [cancelled, running
                // 100/500] gives 100/500.
                workInfos.forEach { workInfo ->
                    when (workInfo.state) {
                        // Reset total values on cancelled state
                        WorkInfo.State.CANCELLED -> {
                            uploadedBytes = 0L
                            totalBytes = 0L
                        }
                        else -> {
                            // The casts expect Long values under these keys; any other type throws
                            // ClassCastException inside the flow.
                            workInfo.progress.keyValueMap.forEach { (key, progress) ->
                                when (key) {
                                    "uploaded_bytes" ->
                                        uploadedBytes = progress as Long
                                    "total_bytes" ->
                                        totalBytes = progress as Long
                                }
                            }
                        }
                    }
                }
                UploadProgressData(uploadedBytes, totalBytes)
            }

    override suspend fun uploadSequences(
        user: MAPUser,
        organization: MAPOrganization,
        captureIdsToUpload: List<String>,
        uploadParams: UploadParams,
        dontUploadFailed: Boolean,
        captureController: MLYCaptureController,
        useSDCard: Boolean,
    ) {
        val capturesToUpload = captureController.getCaptures(captureIdsToUpload)

        val scheduledSequences =
            scheduleFrom(capturesToUpload, dontUploadFailed, captureController)
        MAPSdkLogger.d(
            TAG,
            "Scheduling ${scheduledSequences.size} out of ${capturesToUpload.size} " +
                "submitted sequences, with params $uploadParams"
        )

        // Nothing is enqueued when filtering leaves no capture.
        if (!scheduledSequences.isNullOrEmpty()) {
            // runCatching swallows any exception from path collection or enqueueing, so the caller
            // gets no error back.
            runCatching {
                val sequencesIds = getCommonPaths(scheduledSequences)
                WorkManager.getInstance(application).apply {
                    // While the job runs, APPEND_OR_REPLACE chains the new request after it, or
                    // replaces the chain if it already failed or was cancelled; otherwise REPLACE
                    // drops any pending request under the same name.
                    val policy = when {
                        checkRunning(WORK_TAG) -> {
                            MAPSdkLogger.d(
                                TAG,
                                "A running worker detected, adding a task to the list"
                            )
                            ExistingWorkPolicy.APPEND_OR_REPLACE
                        }
                        else -> {
                            MAPSdkLogger.d(
                                TAG,
                                "Nu running uploads, replacing all scheduled tasks"
                            )
                            ExistingWorkPolicy.REPLACE
                        }
                    }
                    enqueueUniqueWork(
                        WORK_TAG,
                        policy,
                        createRequest(
                            user,
                            organization,
                            sequencesIds,
                            useSDCard,
                            uploadParams
                        )
                    )
                }
            }
        }
    }

    override fun stopAllUploads() {
        userStoppedUploads = true
        // Cancelling by tag reaches every request built by createRequest, since each one carries
        // WORK_TAG.
        WorkManager.getInstance(application).cancelAllWorkByTag(WORK_TAG)
    }

    /**
     * Reports a cancelled upload with the given totals and whether stopAllUploads caused it, then
     * clears the flag so the next cancellation starts from false.
     */
    fun callbackOnCancelled(
        durationInSeconds: Float,
        bytes: Long,
        images: Int,
        sequences: Int,
    ) {
        uploadCallback.onUploadFinished(
            BrisariaUploadManager.UploadCallback.State.Cancelled(
                userStoppedUploads,
                durationInSeconds,
                bytes,
                images,
                sequences
            )
        )
        userStoppedUploads = false
    }

    private fun createRequest(
        user: MAPUser,
        org: MAPOrganization,
        sequencesRootDirs: Array<String>,
        useSDCard: Boolean,
        uploadParams: UploadParams,
    ): OneTimeWorkRequest {
        val workRequest: OneTimeWorkRequest.Builder =
            OneTimeWorkRequestBuilder<SequenceUploadWorker>()
        // Non-primitive inputs are stored as Gson JSON strings, and the companion keys name each
        // entry.
        workDataOf(
            CAPTURES_PATH_KEY to sequencesRootDirs,
            USER_KEY to gson.toJson(user),
            ORG_KEY to gson.toJson(org),
            UPLOAD_PARAMS_KEY to gson.toJson(uploadParams),
            USE_SD_CARD_KEY to useSDCard,
        ).also {
            workRequest.setInputData(it)
        }
        when {
            // Immediate uploads are expedited and fall back to ordinary work when the expedited
            // quota is used up; this branch sets no constraints and no delay.
            uploadParams.immediateUpload -> {
                workRequest.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            else -> {
                // Deferred uploads need a battery that is not low and an unmetered network when
                // onWifi is set, or any connection otherwise, and they wait delayInSeconds before
                // they can first run.
                workRequest.setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiredNetworkType(
                            when {
                                uploadParams.onWifi -> NetworkType.UNMETERED
                                else -> NetworkType.CONNECTED
                            }
                        )
                        .build()
                )
                workRequest.setInitialDelay(
                    uploadParams.delayInSeconds.toLong(),
                    TimeUnit.SECONDS
                )
            }
        }
        // The tag is what the progress flow and stopAllUploads query.
        workRequest.addTag(WORK_TAG)
        return workRequest.build()
    }

    private suspend fun scheduleFrom(
        sequencesToUpload: List<MLYCapture>,
        dontUploadFailed: Boolean = true,
        captureController: MLYCaptureController,
    ): List<MLYCapture> {
        // The running check is made once, before filtering, and it applies to every capture.
        val isUploading = checkRunning(WORK_TAG)
        // filterNot drops captures whose branch returns true. While a job runs, STARTED, NONE,
        // QUEUED and SCHEDULED are kept, FAILED is kept only when dontUploadFailed is false, and
        // every other state is dropped. When idle, all captures are kept except FAILED ones while
        // dontUploadFailed is true. For example, idle with dontUploadFailed true and [NONE,
        // FAILED] gives [NONE].
        val scheduledSequences = sequencesToUpload.filterNot {
            when {
                isUploading -> when (it.uploadState) {
                    MLYCaptureState.STARTED -> false
                    MLYCaptureState.NONE -> false
                    MLYCaptureState.QUEUED -> false
                    MLYCaptureState.SCHEDULED -> false
                    MLYCaptureState.FAILED -> dontUploadFailed
                    else -> true
                }
                else -> when (it.uploadState) {
                    MLYCaptureState.FAILED -> dontUploadFailed
                    else -> false
                }
            }
        }
        // onEach returns the filtered captures themselves, while the controller is given the
        // modified copies.
        return scheduledSequences.onEach { sequence ->
            // Failed captures that are uploaded again start with a fresh retry counter
            val counter = when {
                sequence.uploadState == MLYCaptureState.FAILED && !dontUploadFailed -> 0
                else -> sequence.retriesCounter
            }
            captureController.updateCapture(
                sequence.copy(
                    uploadStage = MLYCaptureState.SCHEDULED,
                    retriesCounter = counter
                )
            )
        }
    }

    /**
     * WORK_TAG is used here as the unique work name. get() blocks until WorkManager answers, and
     * any exception counts as not running. Only RUNNING counts, so enqueued or blocked work does
     * not.
     */
    private fun checkRunning(workTag: String): Boolean = try {
        WorkManager.getInstance(application).getWorkInfosForUniqueWork(workTag).get()
    } catch (e: Exception) {
        listOf<WorkInfo>()
    }.any {
        it.state == WorkInfo.State.RUNNING
    }

    /**
     * The set collapses captures that share a parent folder. For example, /a/seq1/x and /a/seq1/y
     * give the single entry /a/seq1. mutableSetOf keeps insertion order.
     */
    private fun getCommonPaths(sequences: List<MLYCapture>): Array<String> {
        val sequencesSet: MutableSet<String> = mutableSetOf()
        sequences.forEach {
            val filesFile = File(it.privateFolderPath)
            // When a path has no parent, the first capture's own folder path is used instead.
            val seqIdPath = filesFile.parentFile?.path ?: sequences.first().privateFolderPath
            sequencesSet.add(seqIdPath)
        }
        return sequencesSet.toTypedArray()
    }

    companion object {
        private const val TAG = "BrisariaUploadManagerImpl"
        const val CAPTURES_PATH_KEY = "sequence_path_key"
        const val USER_KEY = "user_key"
        const val ORG_KEY = "org_key"
        const val UPLOAD_PARAMS_KEY = "upload_params_key"
        const val USE_SD_CARD_KEY = "use_sd_card_key"
        const val WORK_TAG = "BRISARIA_UPLOAD_MANAGER_TAG_1"
    }
}
