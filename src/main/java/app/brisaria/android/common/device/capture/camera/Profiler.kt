/*
 * Sums elapsed time per capture state and reports the average over all counted captures. Only
 * CAPTURE_COMPLETED records anything, adding the milliseconds since the capture started.
 */
package app.brisaria.android.common.device.capture.camera

import app.brisaria.android.common.device.capture.CaptureState
import app.brisaria.android.common.device.capture.capture.CaptureImage

class Profiler {
    private var captureCount: Long = 0
    /**
     * One slot per CaptureState, indexed by index.
     */
    private val totalStageTime: IntArray

    init {
        totalStageTime = IntArray(CaptureState.values().size)
    }

    fun profile(state: CaptureState, capture: CaptureImage) {
        when (state) {
            CaptureState.CAPTURE_COMPLETED -> {
                this.captureCount++
                this.totalStageTime[state.index] += (System.currentTimeMillis() - capture.startedAt).toInt()
            }

            else -> {}
        }
    }

    fun getAverageStageTime(state: CaptureState): Int {
        // Uses integer division, so 2500 ms over 2 captures gives 1250. With no captures it
        // returns 0.
        return if (this.captureCount == 0L) 0 else (totalStageTime[state.index] / this.captureCount).toInt()
    }
}
