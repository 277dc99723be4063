package app.brisaria.android.old.upload

/**
 * Stages an upload reports as it progresses; only the first three are described.
 */
enum class UploadState {
    IDLE, // nothing to report
    STARTED, // when upload is started and there is nothing uploaded
    IMAGE_PROCESS_COMPLETED, // when an upload is completed, useful for updating a progress bar
    IMAGE_FAILED,
    UPLOADING,
    SEQUENCE_COMPLETED,
    FINISHED,
    CANCELED
}
