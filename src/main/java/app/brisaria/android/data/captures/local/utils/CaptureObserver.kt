/*
 * Defines a contract for watching a list of capture sequences and reporting, by capture id,
 * whether each watched file was modified or deleted through a callback.
 */
package app.brisaria.android.data.captures.local.utils

import app.brisaria.android.data.captures.local.CaptureSequence

interface CaptureObserver {

    fun startWatching(captures: List<CaptureSequence>, callback: Companion.CaptureEventCallback)

    fun stopWatching()

    companion object {
        enum class CaptureEvent {
            MODIFIED,
            DELETED

        }

        fun interface CaptureEventCallback {
            fun onEvent(captureId: String, captureEvent: CaptureEvent)
        }
    }
}
