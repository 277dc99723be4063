package app.brisaria.android.common.device.capture.camera

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.TextureView

import app.brisaria.android.common.device.capture.Configuration
import app.brisaria.android.common.device.capture.Dimension
import app.brisaria.android.common.logger.BrisariaLogger

class PreviewTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    @Deprecated(
        "Deprecated API. Need to keep the method to prevent crashes in compose",
        ReplaceWith("We will remove this when compose will support TextureView without crash")
    )
    /**
     * Empty on purpose, so any background drawable is ignored.
     */
    override fun setBackgroundDrawable(background: Drawable?) {
        // Do not remove. Compose needs this to prevent crashes
    }

    /**
     * Configures the necessary [android.graphics.Matrix] transformation to this view. This
     * method should be not called until the camera preview size is determined, or
     * until the size of this view is fixed.
     *
     * @param config
     * @param previewSize The size of the preview frames.
     * @param screenRotation The rotation of the screen (see [Surface.getRotation] for parameter description)
     */
    fun configureTransform(config: Configuration, previewSize: Dimension, screenRotation: Int) {
        // Before layout these are 0, which makes the scales below 0 or NaN.
        val viewWidth = this.width
        val viewHeight = this.height
        BrisariaLogger.d(TAG, "view w/h: $viewWidth/$viewHeight")

        val rotation = config.getPreviewRotation(screenRotation);

        // At 0 or 180 degrees the preview size is used as is; at 90 or 270 it is swapped, so 1920
        // by 1080 becomes 1080 by 1920.
        val outputSwapDimensions = rotation % 180 == 0
        val outputWidth = if (outputSwapDimensions) previewSize.width else previewSize.height
        val outputHeight = if (outputSwapDimensions) previewSize.height else previewSize.width

        BrisariaLogger.d(TAG, "output w/h: $outputWidth/$outputHeight")

        val matrix = Matrix()
        matrix.reset()

        val textureWidth = this.width
        val textureHeight = this.height
        // Example: a 1080 by 2340 view with a 1080 by 1920 output gives scaleX 1, scaleY 1.21875
        // and finalScale 1.
        val scaleX = textureWidth.toFloat() / outputWidth
        val scaleY = textureHeight.toFloat() / outputHeight
        val finalScale = minOf(scaleX, scaleY) // Preserve aspect ratio

        // Same test as outputSwapDimensions above.
        if (rotation % 180 == 0) {
            matrix.setScale(
                (textureHeight.toFloat() / textureWidth / scaleY) * finalScale,
                (textureWidth.toFloat() / textureHeight / scaleX) * finalScale,
                textureWidth / 2f,
                textureHeight / 2f
            )
        } else {
            // With the example numbers this scales by 1 and about 0.82, both around the view
            // center.
            matrix.setScale(
                (1 / scaleX) * finalScale,
                (1 / scaleY) * finalScale,
                textureWidth / 2f,
                textureHeight / 2f
            )
        }

        /**
         * The preview that the screen is showing should always be rotated so that,
         * we take the screen rotation and subtract it from 360 degrees.
         * Following examples to understand better:
         * > screen is in portrait (default)
         * Then, the screen rotation is 0 and and the canvas must be rotated 0 degrees,
         * So we do 360 - screeRotation(0) = 360, so rotation is 360%360 == 0.
         * > screen is in landscape left
         * Then, the screen rotation is 90 degrees and the canvas must be rotated 270 degrees,
         * so we do 360 - screenRotation(90) = 270, so rotation is 270
         * > screen is in landscape right
         * Then, the screen rotation is 270 degrees and the canvas must be rotated 90 degrees,
         * so we do 360 - screenRotation(270) = 90, so rotation is 90
         * And so on.
         */
        matrix.postRotate(-screenRotation.toFloat(), textureWidth / 2f, textureHeight / 2f)
        // Replaces any earlier transform, so repeated calls do not accumulate.
        this.setTransform(matrix) // Apply the transformation to the camera preview view
    }

    companion object {
        private val TAG: String = PreviewTextureView::class.java.simpleName
    }
}
