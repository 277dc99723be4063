/*
 * Holds a capture's persisted state, which Gson writes to and reads from JSON: original image
 * count, modification time, retries, upload stage and data stream types. The stage is stored as
 * its state name and converted to MLYCaptureState through fromName on each read.
 */
package com.brisaria.sdk.sequence

import com.google.gson.annotations.SerializedName
import com.brisaria.sdk.internal.upload.transfer.impl.util.VrsWriter

class MAPSequenceStatus {
  @SerializedName("originalImagesAmount") var originalImagesAmount: Int = 0
    internal set
  @SerializedName("lastModified") var lastModified: Long = 0
  @SerializedName("retriesCounter") var retriesCounter: Int = 0
  @SerializedName("uploadStage") var uploadStageAsString: String =
      MLYCaptureState.NONE.stateName
    /**
     * The setter passes the value through fromName before storing it. Gson sets fields by
     * reflection, so names read from JSON skip this step, but uploadStage still converts them when
     * read.
     */
    private set(value) {
      field = MLYCaptureState.fromName(value).stateName
    }

  @SerializedName("dataStreams")
  var dataStreams: List<VrsWriter.DataStreamType>? = null
    internal set

  /**
   * Recomputed from the stored string on each access.
   */
  val uploadStage: MLYCaptureState
    get() {
      return MLYCaptureState.fromName(uploadStageAsString)
    }

  /** Stores the given stage by its state name. */
  fun updateUploadStage(stage: MLYCaptureState) {
    // The assignment goes through the private setter, so the name passes through fromName before
    // it is stored.
    uploadStageAsString = stage.stateName
  }

  /**
   * Shows only originalImagesAmount and dataStreams.
   */
  override fun toString(): String {
    return "{" +
        "originalImagesAmount=" +
        originalImagesAmount +
        ", dataStreams=" +
        dataStreams +
        '}'.toString()
  }
}
