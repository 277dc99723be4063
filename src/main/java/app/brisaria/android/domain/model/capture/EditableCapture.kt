/*
 * Extends a capture with its list of SDK images and defines modifiers for editing them, either
 * deleting an image or rotating it left or right, each carrying a capture string and the target
 * image.
 */
package app.brisaria.android.domain.model.capture

import com.brisaria.sdk.sequence.MLYImage

interface EditableCapture : Capture {

    val images: List<MLYImage>

    companion object {
        // The private constructor keeps the modifiers limited to Delete and Rotate.
        sealed class Modifier private constructor(val capture: String) {
            class Delete(
                capture: String,
                val image: MLYImage,
            ) : Modifier(capture)
            class Rotate(
                capture: String,
                val image: MLYImage,
                val rotationDirection: Companion.Direction,
            ) : Modifier(capture) {
                companion object {
                    enum class Direction {
                        LEFT,
                        RIGHT,
                    }
                }
            }
        }
    }
}
