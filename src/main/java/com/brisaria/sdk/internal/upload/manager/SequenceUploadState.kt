/*
 * Progress events for a sequence: each sequence goes through a Conversion phase and an Uploading
 * phase, each marked Started, InProgress or Done.
 */
package com.brisaria.sdk.internal.upload.manager

import com.brisaria.sdk.sequence.MAPSequence

sealed class SequenceUploadState {

    companion object {
        enum class StateStatus { Started, InProgress, Done }
    }

    class Conversion(val sequence: MAPSequence, val status: StateStatus) :
        SequenceUploadState()

    class Uploading(val sequence: MAPSequence, val status: StateStatus) :
        SequenceUploadState()

}
