/*
 * Callback that receives the sequences found for upload once counting completes.
 */
package com.brisaria.sdk.util

import com.brisaria.sdk.sequence.MAPSequence

interface MAPSequenceGetterObserver {
    fun sequenceCountCompleted(listOfSequencesToUpload: List<MAPSequence>)
}
