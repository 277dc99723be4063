/*
 * Defines the contract for an orientation source. It offers a rotation angle and its coarse
 * category, both readable on demand, plus StateFlows for azimuth, device tilt and category, with
 * start and stop calls bracketing updates. DeviceOrientation's helpers group the five categories
 * into landscape, portrait and reverse families.
 */
package app.brisaria.android.presentation.common.orientation

import kotlinx.coroutines.flow.StateFlow

interface Orientation {
    enum class DeviceOrientation() {
        LANDSCAPE, LANDSCAPE_REVERSE,
        UNKNOWN,
        PORTRAIT, PORTRAIT_REVERSE;

        fun isLandscape(): Boolean {
            return this == LANDSCAPE
        }

        fun isLandscapeReverse(): Boolean {
            return this == LANDSCAPE_REVERSE
        }

        fun isAnyLandscape(): Boolean {
            return this.isLandscape() || this.isLandscapeReverse()
        }

        fun isPortrait(): Boolean {
            return this == PORTRAIT
        }

        fun isPortraitReverse(): Boolean {
            return this == PORTRAIT_REVERSE
        }

        fun isAnyPortrait(): Boolean {
            return this.isPortrait() || this.isPortraitReverse()
        }

        fun isReverse(): Boolean {
            return this.isLandscapeReverse() || this.isPortraitReverse()
        }

        fun isUnknown(): Boolean {
            return this == UNKNOWN
        }

        companion object {
            /**
             * Sentinel angle meaning no rotation is known; BrisariaOrientation maps it to UNKNOWN.
             */
            const val NO_VALUE = -1
        }
    }

    // Device rotation in degrees from 0 to 359, or DeviceOrientation.NO_VALUE when unknown
    val deviceOrientationAngle: Int

    val deviceOrientation: DeviceOrientation

    val azimuth: StateFlow<Int>
    val deviceTilt: StateFlow<Int>
    val deviceOrientationFlow: StateFlow<DeviceOrientation>

    companion object {
        // Tilt value held before any reading arrives.
        const val DEFAULT_TILT = 0
    }

    abstract fun startOrientation()

    abstract fun stopOrientation()
}
