package app.brisaria.android.presentation.common

/**
 * This enum is used to define the actions that can be performed on the picture in picture window.
 */
internal enum class PictureInPictureActions {
    /**
     * Names double as broadcast action strings registered by onStartPictureInPicture.
     */
    CAMERA_PIP_ACTION,
}
