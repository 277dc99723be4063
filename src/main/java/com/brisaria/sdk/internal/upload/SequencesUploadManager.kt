package com.brisaria.sdk.internal.upload

import com.brisaria.sdk.sequence.MAPSequence

/**
 * Callers run prepareSequences before uploadSequences, because the upload sends the file that
 * preparation packs. Both walk the sequences one at a time and report each one through its
 * callbacks.
 */
interface SequencesUploadManager {
    /**
     * Sequences ready for upload
     */
    val sequences: List<MAPSequence>

    /**
     * Prepare the sequences for upload. In Brisaria terms this will pack the sequences into a VRS file
     *
     * @param onSequencePreparingConversionCallback called before the conversion of that sequence starts
     * @param onSequenceConverted called once the sequence has been converted with a success flag
     */
    suspend fun prepareSequences(
        onSequencePreparingConversionCallback: (MAPSequence) -> Unit,
        onSequenceConverted: (MAPSequence, Boolean) -> Unit
    )

    /**
     * Upload the sequences to Brisaria
     *
     * @param onSequenceUploadStarted called once the sequence upload starts
     * @param sequenceUploadProgress called whenever progress on the upload progresses
     * @param onSequenceUploaded called once the sequence upload completes with a success flag
     */
    suspend fun uploadSequences(
        onSequenceUploadStarted: suspend (sequence: MAPSequence) -> Unit,
        sequenceUploadProgress: (sequence: MAPSequence, bytesUploaded: Long, percentage: Int) -> Unit,
        onSequenceUploaded: suspend (sequence: MAPSequence, success: Boolean) -> Unit
    )
}
