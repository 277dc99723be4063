/*
 * Failure outcomes of an upload, as a subtype of UploadStatus; Failed carries a numeric error code
 * and a message that defaults to empty.
 */
package com.brisaria.sdk.internal.upload

sealed class UploadStatusFailed : UploadStatus() {
    data object IoError : UploadStatusFailed()
    class VRSFailed(val exception: Exception?) : UploadStatusFailed()
    class ClientException(val exception: Exception?) : UploadStatusFailed()
    class Failed(val errorCode: Int, val message : String = "") : UploadStatusFailed()
}
