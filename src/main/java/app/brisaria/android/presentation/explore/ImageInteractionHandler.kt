/*
 * Holds the latest image key and the latest image position with bearing, and calls the callback
 * only once both have been updated since the last call, in either order.
 */
package app.brisaria.android.presentation.explore

import com.mapbox.mapboxsdk.geometry.LatLng

internal class ImageInteractionHandler(
    private val onImageInteraction: (imageKey: String?, latLng: LatLng, bearing: Float) -> Unit
) {

    private var _imageKey: String? = null
    private var _imageRotation = 0f

    private var hasImageKeyUpdated = false
    private var hasLatLngUpdated = false
    private var _imagePosition = LatLng()

    private fun sendImageInteraction() {
        if (hasImageKeyUpdated && hasLatLngUpdated) {
            // The flags are cleared before the callback, so the next call again needs one fresh
            // update of each kind; repeated updates of one kind only overwrite the stored value.
            hasImageKeyUpdated = false
            hasLatLngUpdated = false
            onImageInteraction(
                _imageKey,
                _imagePosition,
                _imageRotation
            )
        }
    }

    fun updateImageLatLng(
        imagePosition: LatLng,
        imageRotation: Float
    ) {
        _imagePosition = imagePosition
        _imageRotation = imageRotation
        hasLatLngUpdated = true
        sendImageInteraction()
    }

    fun updateImageKey(imageKey: String?) {
        _imageKey = imageKey
        hasImageKeyUpdated = true
        sendImageInteraction()
    }
}
