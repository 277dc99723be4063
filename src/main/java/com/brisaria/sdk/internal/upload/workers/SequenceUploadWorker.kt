package com.brisaria.sdk.internal.upload.workers

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.R
import com.brisaria.sdk.controler.MLYCaptureControllerImpl
import com.brisaria.sdk.controler.MLYImageControllerImpl
import com.brisaria.sdk.internal.upload.CaptureStatusState
import com.brisaria.sdk.internal.upload.CaptureUploadState
import com.brisaria.sdk.internal.upload.UploadStatus
import com.brisaria.sdk.internal.upload.UploadStatusFailed
import com.brisaria.sdk.internal.upload.UploaderImpl
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.metadata.MAPOrganization
import com.brisaria.sdk.metadata.MAPUser
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.sequence.MLYCaptureState
import com.brisaria.sdk.upload.BrisariaUploadManager
import com.brisaria.sdk.upload.BrisariaUploadManagerImpl
import com.brisaria.sdk.upload.UploadParams
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keys for a capture's total and uploaded byte counts.
 */
const val CAPTURE_TOTAL_BYTES = "total_bytes"
const val CAPTURE_UPLOAD_BYTES = "uploaded_bytes"

internal class SequenceUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private lateinit var captures: List<CaptureStatusPair>
    private var bytesUploaded: Long = 0

    private val workerScope = MainScope()
    // One write at a time, in the order the states change.
    private val captureWrites = Dispatchers.IO.limitedParallelism(1)
    private val gson = Gson()
    /**
     * The worker fails at construction if any required input key is missing.
     */
    private val capturePaths: Array<String> = inputData.getStringArray("sequence_path_key") ?: throw IllegalStateException("Sequence path cannot be null")
    private val uploadParams = gson.fromJson(inputData.getString("upload_params_key"), UploadParams::class.java)
    private val userString: String = inputData.getString("user_key") ?: throw IllegalStateException("User cannot be null")
    private val orgString: String = inputData.getString("org_key") ?: throw IllegalStateException("Organization cannot be null")
    private val useSDCard = inputData.getBoolean("use_sd_card_key", false)
    private val user = gson.fromJson(userString, MAPUser::class.java)
    private val org = gson.fromJson(orgString, MAPOrganization::class.java)
    /**
     * One fixed id means each setForeground call replaces the same notification.
     */
    private val notificationId = 7863248
    /**
     * This is synchronised because notifications are built both from coroutines on the Default
     * dispatcher and from getForegroundInfo.
     */
    private val notificationManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NotificationManagerCompat.from(applicationContext) }
    private var workProgress: Int = 0
    private var previousStatusUpdate: Long = 0
    private var previousDetailedStatusUpdate: Long = 0
    private val captureUploadingStartTime: MutableMap<MLYCapture, Long> = mutableMapOf()
    private val captureUploadingEndTime: MutableMap<MLYCapture, Long> = mutableMapOf()
    private fun getUploadingDurationInSeconds(): Float {
        // This sums each started capture's own span. A capture with no end time counts up to now,
        // and a capture that never started adds nothing. Spans of 3 s and 5 s give 8.0.
        val durationMillis = captureUploadingStartTime.map {
            (captureUploadingEndTime[it.key] ?: System.currentTimeMillis()) - it.value
        }.sum()
        return durationMillis / 1000f
    }

    private val captureController = MLYCaptureControllerImpl()
    private val imageController = MLYImageControllerImpl()

    override suspend fun doWork(): Result {
        registerNotificationReceiver()

        var bytesInAllSequences = 0L
        var imagesInAllSequences = 0
        MAPSdkLogger.d(TAG, "Uploading request for path: $capturePaths")
        // Starting at -2 lets the first updateNotificationProgress(0) pass the step check (-2 + 1
        // > 0 is false). Starting at 0 would reject it, since 0 + 1 > 0.
        workProgress = -2
        updateNotificationProgress(0)

        // Only SCHEDULED captures are taken, oldest first by date.
        captures = captureController.getCaptures().filter {
            it.uploadState == MLYCaptureState.SCHEDULED
        }.sortedBy { it.date }.map { CaptureStatusPair(capture = it, state = it.uploadState) }

        if (captures.isEmpty()) {
            MAPSdkLogger.d(TAG, "Sequences folders are empty")
            // The delay gives observers time to see the state before the tagged work is cancelled.
            unregisterNotificationReceiver()
            delay(EXIT_DELAY_MILLIS)
            WorkManager.getInstance(applicationContext).cancelAllWorkByTag("BRISARIA_UPLOAD_MANAGER_TAG_1")
            return Result.success()
        }

        captures.forEach {
            val capture = it.capture
            val originalImagesAmount = capture.imageCount
            imagesInAllSequences += originalImagesAmount
            // onVrsError receives the capture's imageCount read before the reset minus the count
            // read after it.
            if (resetVrsIfNeeded(it)) {
                (BrisariaSdk.uploadManager as BrisariaUploadManagerImpl).uploadCallback.onVrsError(originalImagesAmount - capture.imageCount)
            }
            updateCaptureState(it, MLYCaptureState.QUEUED)
            val vrsFile = File(capture.vrsFilePath)
            // A missing VRS file, including one just deleted above, falls back to the capture's
            // recorded size.
            val vrsSize = if (vrsFile.exists()) vrsFile.length() else capture.sizeInBytes
            bytesInAllSequences += vrsSize
        }

        updateDetailedStatus(bytesUploaded, bytesInAllSequences)
        // Every pair is QUEUED at this point, so rescheduleIfNeeded always issues a new upload
        // request on this path.
        if (!requestedNetworkAvailable(applicationContext)) {
            unregisterNotificationReceiver()
            WorkManager.getInstance(applicationContext).cancelAllWorkByTag("BRISARIA_UPLOAD_MANAGER_TAG_1")
            // if fail due to the lack of network, retry the uploading as we normally would
            // (the cancel above stops this worker, so the reschedule must not be cancelled with it)
            withContext(NonCancellable) { rescheduleIfNeeded(captures) }
            return Result.success()
        }

        callbackOnStarted(bytesInAllSequences, imagesInAllSequences)

        var wasCancelled = false
        // This starts as Success, so a cancelled run sends no error callback and is not
        // rescheduled in the finally block.
        var uploadStatus: UploadStatus = UploadStatus.Success
        var result = Result.failure()
        try {
            MAPSdkLogger.v(TAG, "Sequences to upload amount ${captures.size}")
            // The uploader gets copies carrying the in-memory state, not the state stored in the
            // capture object.
            val sequences = captures.map { it.capture.copy(uploadStage = it.state) }
            // The uploader polls isStopped, so cancelling this worker lets it stop between steps.
            val uploader = UploaderImpl(
                sequences,
                user,
                org,
                imageController,
                BrisariaSdk.config.uploadWithManifest.invoke(),
                { !isStopped }
            )

            val startTime = System.currentTimeMillis()
            uploadStatus = uploader.upload { uploadState ->
                if (uploadState is CaptureUploadState.Uploading) when (uploadState.status) {
                    CaptureStatusState.Started -> {
                        captureUploadingStartTime[uploadState.capture] = System.currentTimeMillis()
                        captures.firstOrNull { it.capture.id == uploadState.capture.id }?.let {
                            updateCaptureState(it, MLYCaptureState.UPLOADING)
                        }
                    }
                    CaptureStatusState.InProgress -> {
                        // The uploader keeps the running total of the whole batch.
                        bytesUploaded = uploader.bytesUploaded
                        updateDetailedStatus(bytesUploaded, bytesInAllSequences)
                        if (bytesInAllSequences > 0) {
                            // For example, 250 uploaded of 1000 total bytes gives 250 * 100 / 1000
                            // = 25. The multiplication comes first to keep integer precision, and
                            // the guard above avoids dividing by zero.
                            updateNotificationProgress((bytesUploaded * MAX_PROGRESS / bytesInAllSequences).toInt())
                        }
                    }
                    CaptureStatusState.Done -> {
                        captureUploadingEndTime[uploadState.capture] = System.currentTimeMillis()
                        // Matching is by id, so a capture object reported by the uploader still
                        // finds its pair.
                        captures.firstOrNull { it.capture.id == uploadState.capture.id }?.let {
                            updateCaptureState(it, MLYCaptureState.DONE)
                        }
                    }
                    else -> Unit
                }
            }

            // if the upload is too fast (sequence of size 1 for example), wait for some time, to make
            // sure UI will receive the status Done before cancelWork
            if (System.currentTimeMillis() - startTime < EXIT_DELAY_MILLIS) {
                delay(EXIT_DELAY_MILLIS)
            }
            if (uploadStatus == UploadStatus.Success) {
                callbackOnDone()
                result = Result.success()
            } else {
                result = Result.failure()
            }
        } catch (e: CancellationException) {
            MAPSdkLogger.i(TAG, "Uploading task cancelled")
            wasCancelled = true
            callbackOnCancelled()
            result = Result.Failure()
        } catch (e: Exception) {
            result = Result.failure()
            // if uploading has not been stopped by the user, it was stopped due to an error
            MAPSdkLogger.i(TAG, "General exception on uploading", e)
            // A failed status makes the finally block send the error callback and reschedule.
            uploadStatus = UploadStatusFailed.ClientException(e)
        } finally {
            MAPSdkLogger.d(TAG, "Finalizing the uploading $uploadStatus")
            // This runs on success, failure and cancellation alike. It is what returns QUEUED
            // captures to SCHEDULED.
            updatePostWorkStatus(captures, uploadStatus)

            unregisterNotificationReceiver()
            // cancel all the workers with this tag, to close all underlying jobs
            // we need to cancel all workers that uploads sequences, because after updating the status
            // all of it's jobs are finished, but internally Work Manager considers them alive
            // until we don't manually cancel them using this
            WorkManager.getInstance(applicationContext).cancelAllWorkByTag("BRISARIA_UPLOAD_MANAGER_TAG_1")
            if (uploadStatus != UploadStatus.Success && !wasCancelled) {
                withContext(NonCancellable) { rescheduleIfNeeded(captures) }
            }
        }

        return result
    }

    @SuppressLint("AvoidVanillaCoroutineDispatcher")
    private fun updateNotificationProgress(progress: Int) {
        // make sure we don't update the same progress or a progress that is smaller than
        //  the latest one, to prevent blinking effect of the progress being displayed
        if (workProgress + PROGRESS_UPDATE_STEP > progress) return

        // The new progress is stored before the time throttle, so a value dropped for timing still
        // raises the bar for later calls. A dropped update is never retried.
        workProgress = progress
        // throttle the update frequency of status updates
        val currentTime = System.currentTimeMillis()
        if (previousStatusUpdate + PROGRESS_UPDATE_DELAY_MILLIS > currentTime) return

        previousStatusUpdate = currentTime
        // we can't block the doWork coroutine while updating the status
        // due to the moving between the dispatchers, the progress might not be updated immediately
        // but the order of updates will be the same as the calling order
        workerScope.launch(Dispatchers.Default) {
            try {
                setForeground(createForegroundInfo(notificationId, progress))
            } catch (exception: IllegalStateException) {
                MAPSdkLogger.i(TAG, "No foreground permissions", exception)
            }
        }
    }

    @SuppressLint("AvoidVanillaCoroutineDispatcher")
    private fun updateDetailedStatus(uploadedBytes: Long, totalBytes: Long) {
        // throttle the update frequency of status updates
        val currentTime = System.currentTimeMillis()
        // The first call always passes because the timestamp starts at 0. Detailed status and
        // notification progress keep separate timestamps.
        if (previousDetailedStatusUpdate + PROGRESS_UPDATE_DELAY_MILLIS > currentTime) return
        previousDetailedStatusUpdate = currentTime
        // we can't block the doWork coroutine while updating the status
        // due to the moving between the dispatchers, the progress might not be updated immediately
        // but the order of updates will be the same as the calling order
        workerScope.launch(Dispatchers.Default) {
            val progress = mapOf(
                "uploaded_bytes" to uploadedBytes,
                "total_bytes" to totalBytes
            ).toList()
            val data: Data = Data.Builder().apply {
                progress.forEach {
                    put(it.first, it.second)
                }
            }.build()

            setProgress(data)
        }
    }

    /**
     * Update all the sequences' statuses after the upload is done:
     * those that were left in QUEUED should go to SCHEDULED,
     * given the fact that if upload process didn't finish during previous uploading, it should be
     * scheduled for an upload in the next one
     * @param sequences - sequences with their uploading states, that were awaiting to be uploaded
     */
    private suspend fun updatePostWorkStatus(sequences: List<CaptureStatusPair>, uploadStatus: UploadStatus) {
        sequences.forEach {
            val capture = it.capture
            val captureDate = capture.date.time
            when (it.state) {
                MLYCaptureState.UPLOADING, MLYCaptureState.PREPARING -> {
                    val retries = capture.retriesCounter + 1
                    // A capture whose stored counter is already 10 reaches 11 here, so the failure
                    // after ten reschedules is terminal. It is deleted if its capture date is more
                    // than 90 days old, otherwise it is marked FAILED.
                    if (retries > RESCHEDULE_ATTEMPTS) {
                        if (captureDate + MAX_PERIOD_FOR_FAILED_MILLIS < System.currentTimeMillis()) {
                            MAPSdkLogger.d(TAG, "Removing the sequence ${capture.privateFolderPath}")
                            captureController.deleteCapture(capture.id)
                        } else {
                            MAPSdkLogger.d(TAG, "Marking as Failed")
                            updateCaptureState(it, MLYCaptureState.FAILED, retries)
                        }
                    } else {
                        updateCaptureState(it, MLYCaptureState.STARTED, retries)
                    }
                }

                // Moving back to SCHEDULED lets the next worker pick these up, because doWork
                // selects only SCHEDULED captures.
                MLYCaptureState.QUEUED -> {
                    // QUEUED are the sequences that didn't get into uploading process
                    updateCaptureState(it, MLYCaptureState.SCHEDULED)
                }

                MLYCaptureState.NONE -> {
                }

                MLYCaptureState.DONE, MLYCaptureState.SCHEDULED -> {
                    // sequence was uploaded, don't upload it again; once its DONE write is in, delete it if asked
                    if (it.state == MLYCaptureState.DONE && uploadParams.deleteAfterUpload) withContext(NonCancellable + captureWrites) { captureController.deleteCapture(capture.id) }
                }

                MLYCaptureState.FAILED -> {
                }

                else -> {
                    // STARTED
                    updateCaptureState(it, MLYCaptureState.STARTED)
                }
            }
        }
        // Only failed statuses send an error callback. Success reports through callbackOnDone
        // instead.
        if (uploadStatus is UploadStatusFailed) {
            callbackOnError(uploadStatus)
        }
    }

    /**
     * Schedule a job to upload all STARTED, QUEUED and SCHEDULED sequences, if any of them
     * are presented in the provided list
     * @param sequences - list of sequences with their uploading statuses
     */
    private suspend fun rescheduleIfNeeded(sequences: List<CaptureStatusPair>): Boolean {
        // When called from the finally block, states have already passed through
        // updatePostWorkStatus. QUEUED became SCHEDULED and interrupted ones became STARTED, so
        // any capture left unfinished triggers a new request. Every capture id is passed, not only
        // the unfinished ones.
        val shouldReschedule = sequences.any { it.state == MLYCaptureState.STARTED || it.state == MLYCaptureState.QUEUED || it.state == MLYCaptureState.SCHEDULED }
        if (shouldReschedule) {
            MAPSdkLogger.d(TAG, "rescheduling the upload")
            BrisariaSdk.uploadManager.uploadSequences(
                user = user,
                org = org,
                captureIdsToUpload = sequences.map { it.capture.id },
                uploadParams = uploadParams.copy(immediateUpload = false, delayInSeconds = RETRY_DELAY_SECONDS),
                captureController = captureController,
                useSDCard = useSDCard
            )
        }
        return shouldReschedule
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo(notificationId, workProgress)
    }

    private fun createNotification(progress: Int): Notification {
        // This PendingIntent can be used to cancel the worker
        val intent = createNotificationIntent()
        val builder = NotificationCompat.Builder(applicationContext, UPLOAD_NOTIFICATION_CHANNEL_ID)
            .setContentTitle(BrisariaSdk.stringsFetcher.getUploadingInProgressString())
            .setOngoing(true)
            .setProgress(MAX_PROGRESS, progress, false)
            .addAction(
                R.drawable.ic_notification_error,
                BrisariaSdk.stringsFetcher.getCancelString(),
                intent
            )
            .setSmallIcon(R.drawable.dotcompass_status_icon)
            .setOngoing(true)

        // On Android O and later a channel is needed. Creating an existing channel again with the
        // same values changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a Notification channel
            createNotificationChannel()
            builder.setChannelId(UPLOAD_NOTIFICATION_CHANNEL_ID)
        }

        return builder.build()
    }

    private fun createNotificationIntent(): PendingIntent {
        val intent = Intent(UPLOAD_NOTIFICATION_ACTION)
        intent.setPackage(applicationContext.packageName)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. setPackage restricts the
        // broadcast to this app.
        return PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerNotificationReceiver() {
        val filter = IntentFilter()
        filter.addAction(UPLOAD_NOTIFICATION_ACTION)
        // From Android 13 the receiver must declare its export status. Not exported means only
        // this app can reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(notificationActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(notificationActionReceiver, filter)
        }
    }

    private fun unregisterNotificationReceiver() {
        applicationContext.unregisterReceiver(notificationActionReceiver)
    }

    // cancels this worker when the notification's cancel action is pressed
    private val notificationActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == UPLOAD_NOTIFICATION_ACTION) {
                // Cancelling by this worker's own id sets isStopped and cancels doWork's
                // coroutine.
                WorkManager.getInstance(context).cancelWorkById(id)
            }
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.O)
    private fun createNotificationChannel(): NotificationChannel {
        // Low importance shows the progress without sound.
        val channel = NotificationChannel(UPLOAD_NOTIFICATION_CHANNEL_ID, UPLOAD_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
        return channel
    }

    private fun createForegroundInfo(notificationId: Int, progress: Int): ForegroundInfo {
        // On Android Q and later the foreground type is passed explicitly.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                notificationId,
                createNotification(progress),
                // foreground service type should match the one declared in Manifest
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(
                notificationId,
                createNotification(progress)
            )
        }
    }

    private fun callbackOnStarted(bytesInAllSequences: Long, imagesInAllSequences: Int) {
        (BrisariaSdk.uploadManager as BrisariaUploadManagerImpl).uploadCallback.onUploadStarted(BrisariaUploadManager.UploadCallback.State.Started(bytesInAllSequences, imagesInAllSequences))
    }

    private fun callbackOnError(failedStatus: UploadStatusFailed) {
        val manager = BrisariaSdk.uploadManager as BrisariaUploadManagerImpl
        val durationInSeconds = getUploadingDurationInSeconds()
        // This counts images of every selected capture, including ones that were not uploaded.
        val numberOfImages = captures.fold(0) { acc, item -> acc + item.capture.imageCount }
        val numberOfSequences = captures.size
        manager.uploadCallback.onUploadFinished(
            BrisariaUploadManager.UploadCallback.State.Error(
                durationInSeconds,
                bytesUploaded,
                numberOfImages,
                numberOfSequences,
                failedStatus
            )
        )
    }

    private fun callbackOnDone() {
        val manager = BrisariaSdk.uploadManager as BrisariaUploadManagerImpl
        val durationInSeconds = getUploadingDurationInSeconds()
        val numberOfImages = captures.fold(0) { acc, item -> acc + item.capture.imageCount }
        val numberOfSequences = captures.size
        manager.uploadCallback.onUploadFinished(
            BrisariaUploadManager.UploadCallback.State.Done(
                durationInSeconds,
                bytesUploaded,
                numberOfImages,
                numberOfSequences
            )
        )
    }

    private fun callbackOnCancelled() {
        val manager = BrisariaSdk.uploadManager as BrisariaUploadManagerImpl
        val durationInSeconds = getUploadingDurationInSeconds()
        val numberOfImages = captures.fold(0) { acc, item -> acc + item.capture.imageCount }
        val numberOfSequences = captures.size
        manager.callbackOnCancelled(
            durationInSeconds,
            bytesUploaded,
            numberOfImages,
            numberOfSequences
        )
    }

    /**
     * Detect a bad VRS file and delete it
     *
     * @param captureStatusPair
     */
    private suspend fun resetVrsIfNeeded(captureStatusPair: CaptureStatusPair): Boolean {
        val vrsFile = File(captureStatusPair.capture.vrsFilePath)
        if (!vrsFile.exists()) {
            return false
        }
        // VRS files of up to 1000 bytes are considered broken
        if (vrsFile.length() <= 1000L) {
            MAPSdkLogger.i(TAG, "Bad VRS file detected (size ${vrsFile.length()}), removing VRS file")
            try {
                val result = vrsFile.delete()
                if (result) {
                    return true
                }
            } catch (e: IOException) {
                MAPSdkLogger.w(TAG, "IO Exception while deleting a broken VRS", e)
                (BrisariaSdk.uploadManager as BrisariaUploadManagerImpl).uploadCallback.onVrsError(-1)
                // This writes straight to the database and does not touch the in-memory pair.
                if (captureStatusPair.state != MLYCaptureState.NONE && captureStatusPair.state != MLYCaptureState.SCHEDULED) {
                    // put the broken sequence back to SCHEDULED
                    captureController.updateCapture(captureStatusPair.capture.copy(uploadStage = MLYCaptureState.SCHEDULED))
                }
            }
        }
        return false
    }

    /**
     * Update the uploading state of the sequence, both in database and in memory
     * @param captureStatusPair - the sequence which status should be changed
     * @param newState - new state, should be one {@link MLYCaptureState}
     */
    private fun updateCaptureState(
        captureStatusPair: CaptureStatusPair,
        newState: MLYCaptureState,
        retriesCounter: Int = captureStatusPair.capture.retriesCounter
    ) {
        // The in-memory state changes at once, and the database write follows on the IO
        // dispatcher, after the writes before it. updatePostWorkStatus and rescheduleIfNeeded read
        // only the in-memory state.
        captureStatusPair.state = newState
        // because the SequenceUploadWorker internally changes the state of input sequences,
        // we need to update the state in the database as well, to make sure it is in sync
        // and that it won't be uploaded once again
        workerScope.launch(captureWrites) {
            captureController.updateCapture(
                captureStatusPair.capture.copy(
                    uploadStage = newState,
                    retriesCounter = retriesCounter
                )
            )
        }
    }

    /**
     * Checks the requested connection and
     * returns whether it is possible to perform the sync.
     */
    private fun requestedNetworkAvailable(context: Context): Boolean {
        return if (uploadParams.onWifi) {
            isWifiConnected(context).apply {
                if (!this) MAPSdkLogger.d(TAG, "Wifi is not available")
            }
        } else {
            isOnline(context)
        }
    }

    private fun isOnline(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing ConnectivityManager or no active network counts as offline.
        val networkInfo: NetworkInfo = connMgr?.activeNetworkInfo ?: return false
        return networkInfo.isConnected.also { MAPSdkLogger.v(TAG, "Any network connected : $it") }
    }

    private fun isWifiConnected(context: Context): Boolean {
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo: NetworkInfo = connMgr?.activeNetworkInfo ?: return false
        // Only an active network of Wi-Fi type counts, so other connections make a Wi-Fi-only
        // upload wait.
        val wifiNetworkAvailable = networkInfo.type == ConnectivityManager.TYPE_WIFI
        val wifiNetworkConnected = networkInfo.isConnected
        MAPSdkLogger.v(TAG, "Wifi available: $wifiNetworkAvailable, connected: $wifiNetworkConnected")
        return wifiNetworkAvailable && wifiNetworkConnected
    }

    /**
     * This holds a mutable copy of the state, so the worker can track progress without rebuilding
     * the immutable capture.
     */
    private class CaptureStatusPair(
        val capture: MLYCapture,
        var state: MLYCaptureState
    )

    companion object {
        private const val TAG = "CaptureUploadWorker"
        private const val UPLOAD_NOTIFICATION_CHANNEL_ID = "com.brisaria.upload"
        private const val UPLOAD_NOTIFICATION_CHANNEL_NAME = "Brisaria Upload"
        private const val UPLOAD_NOTIFICATION_ACTION = "com.brisaria.upload.cancel"
        private const val MAX_PROGRESS = 100
        private const val EXIT_DELAY_MILLIS = 2000L
        /**
         * The Long suffix makes the last multiplication run in Long. 90 * 24 * 3600 * 1000 is
         * 7,776,000,000, which overflows Int.
         */
        private const val MAX_PERIOD_FOR_FAILED_MILLIS = 90 * 24 * 3600 * 1000L
        private const val RESCHEDULE_ATTEMPTS = 10

        // minimum update means minimum 1% of progress
        private const val PROGRESS_UPDATE_STEP = 1
        private const val PROGRESS_UPDATE_DELAY_MILLIS = 500

        /**
         * This is read once, when the companion object is initialised. Later config changes are
         * not picked up.
         */
        private val RETRY_DELAY_SECONDS = BrisariaSdk.config.uploadRetryDelay
    }
}
