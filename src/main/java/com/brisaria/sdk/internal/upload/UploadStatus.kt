/*
 * Final outcomes an upload can return; the failure cases extend this class in UploadStatusFailed.
 */
package com.brisaria.sdk.internal.upload

sealed class UploadStatus {
    data object VRSSuccess : UploadStatus()

    data object Success : UploadStatus()

    data object Stopped : UploadStatus()
}
