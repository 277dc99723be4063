/*
 * Tracks one sequence's upload progress as a record that Gson reads and writes: image count, retry
 * count, data stream types and the current stage. The stage is stored as its string name and
 * converted to and from UploadStage through fromName. Callers read it with getUploadStage and
 * change it only with updateUploadStage.
 */
package com.brisaria.sdk.sequence

import com.google.gson.annotations.SerializedName
import com.brisaria.sdk.internal.upload.transfer.impl.util.VrsWriter

class MAPSequenceUploadStatus {
    @SerializedName("originalImagesAmount")
    var originalImagesAmount = 0

    @SerializedName("retriesCounter")
    var retriesCounter = 0

    @SerializedName("dataStreams")
    var dataStreams: List<VrsWriter.DataStreamType>? = null

    // Only known stage names are stored; anything else falls back to NONE
    @SerializedName("uploadStage")
    var uploadStageAsString: String = UploadStage.NONE.stageName
        /**
         * Gson fills fields by reflection, so an unknown name in loaded JSON bypasses this setter;
         * getUploadStage still maps it to NONE.
         */
        private set(value) {
            field = UploadStage.fromName(value).stageName
        }

    fun getUploadStage(): UploadStage {
        return UploadStage.fromName(uploadStageAsString)
    }

    fun updateUploadStage(stage: UploadStage) {
        uploadStageAsString = stage.stageName
    }

    override fun toString(): String {
        return "{" +
            "originalImagesAmount=" + originalImagesAmount +
            ", dataStreams=" + dataStreams +
        '}'
    }

    enum class UploadStage(val stageName: String) {
        NONE("none"),
        SCHEDULED("scheduled"),
        STARTED("started"),
        PREPARING("preparing"),
        CONVERTED("converted"),
        UPLOADING("uploading"),
        DONE("done"),
        FAILED("failed");

        companion object {
            /**
             * Matching is exact and case-sensitive: "done" gives DONE, while "DONE" or "paused"
             * give NONE.
             */
            fun fromName(name: String): UploadStage {
                return UploadStage.values().firstOrNull { value -> value.stageName == name } ?: NONE
            }
        }
    }
}
