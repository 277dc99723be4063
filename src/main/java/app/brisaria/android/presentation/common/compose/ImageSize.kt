/*
 * Holds a pixel width and height, with a 1024 by 768 default.
 */
package app.brisaria.android.presentation.common.compose

data class ImageSize(val width: Int, val height: Int) {
    companion object {
        val DEFAULT_IMAGE_SIZE = ImageSize(width = 1024, height = 768)
    }
}
