/*
 * Declares the suspend API for listing, watching, reading, creating, updating and deleting
 * captures, either by id or as lists. The Flow variants return a stream of captures instead of a
 * single result.
 */
package com.brisaria.sdk.controler

import androidx.annotation.WorkerThread
import com.brisaria.sdk.sequence.MLYCapture
import kotlinx.coroutines.flow.Flow

/**
 * Every call suspends and is marked for a worker thread.
 */
interface MLYCaptureController {

    @WorkerThread
    suspend fun getCaptures(): List<MLYCapture>

    @WorkerThread
    suspend fun getCaptures(ids: List<String>): List<MLYCapture>

    @WorkerThread
    suspend fun getCapturesAsFlow(): Flow<List<MLYCapture>>

    /**
     * The nullable result lets the implementation report an unknown id as null.
     */
    @WorkerThread
    suspend fun getCapture(captureId: String): MLYCapture?

    @WorkerThread
    suspend fun getCaptureAsFlow(captureId: String): Flow<MLYCapture?>

    @WorkerThread
    suspend fun createCapture(name: String): MLYCapture

    @WorkerThread
    suspend fun updateCapture(capture: MLYCapture)

    @WorkerThread
    suspend fun deleteCapture(captureId: String)
}
