/*
 * Describes the per-capture events an upload reports: the upload or conversion phase of a capture,
 * each paired with a Started, InProgress or Done status.
 */
package com.brisaria.sdk.internal.upload

import com.brisaria.sdk.sequence.MLYCapture

internal sealed class CaptureUploadState {
    class Uploading internal constructor(
        val capture: MLYCapture,
        val status: StateStatus
    ) : CaptureUploadState()

    class Conversion internal constructor(
        val capture: MLYCapture,
        val status: StateStatus
    ) : CaptureUploadState()

    internal enum class StateStatus {
        Started, InProgress, Done
    }
}
