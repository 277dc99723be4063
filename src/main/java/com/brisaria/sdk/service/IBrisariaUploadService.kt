package com.brisaria.sdk.service

import android.content.Context
import com.brisaria.sdk.sequence.MAPSequence
import java.io.File

/**
 * Defines a service which runs upload tasks, can cancel them and can be queried whether
 * there are currently upload tasks running
 */
interface IBrisariaUploadService {
    /**
     * @return if upload tasks are running
     */
    val isRunning: Boolean

    fun setMainThread(mainFragmentThread: Thread?)

    fun stopForeground(b: Boolean)

    fun sendProcessingCompleted(sequenceToUpload: MAPSequence?, image: File)

    /**
     * Progress is finished points out of all points in the sequence.
     */
    fun sendProgress(sequenceToUpload: MAPSequence, image: File, currentFinishedPointsCount: Long, totalPointsInSequence: Long)

    /**
     * The message may be null.
     */
    fun sendSequenceFinishedWithError(sequenceToUpload: MAPSequence?, message: String?)

    fun sendSequenceFinished(sequenceToUpload: MAPSequence?)

    /**
     * Cancels the running upload task
     * @param suspended the reason for the suspension, if any
     */
    fun cancelUpload(suspended: Suspended?, t: Exception?)

    fun sendUserUnauthorized()

    fun sendUploadCanceled()

    fun stopSelf()

    /**
     * getApplicationContext, stopSelf and stopForeground(Boolean) share their signatures with
     * android.app.Service, so a Service subclass fulfils them itself.
     */
    fun getApplicationContext(): Context
}
