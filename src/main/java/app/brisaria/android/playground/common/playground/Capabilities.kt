package app.brisaria.android.playground.common.playground

import kotlin.Pair

/**
 * Capabilities a feature can override; the defaults keep the standard behaviour.
 */
interface Capabilities {
    /**
     * Returns true to prevent the sequence loop unless it is forced.
     */
    fun preventSequenceLoopUnlessForced() : Boolean {
        // The default allows the loop; only a feature override can prevent it.
        return false
    }

    /**
     * Returns true to force the manual capture button to be shown.
     */
    fun manualCaptureButtonPresenceForced() : Boolean {
        // The default leaves the button's presence to the standard behaviour.
        return false
    }


    /**
     * Picks the camera output size from [availableSizes].
     */
    fun chooseCameraOutputSize(
        availableSizes: List<Pair<Int, Int>>
    ): Pair<Int, Int>? {
        // implies the size is not specified and should be picked automatically
        return null
    }
}
