/*
 * Declares suspending operations, each marked for worker threads, to list MAPSequence objects
 * under a parent File, find one by id, reload one and delete one.
 */
package com.brisaria.sdk.internal.utils

import androidx.annotation.WorkerThread
import com.brisaria.sdk.sequence.MAPSequence
import java.io.File

interface IMapSequencesController {

    @WorkerThread
    suspend fun getSequences(parentFile: File): List<MAPSequence>

    @WorkerThread
    suspend fun reloadSequence(mapSequence: MAPSequence): MAPSequence?

    @WorkerThread
    suspend fun getSequence(parentFile: File, id: String): MAPSequence?

    @WorkerThread
    suspend fun deleteSequence(mapSequence: MAPSequence)
}
