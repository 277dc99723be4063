/*
 * Watches the status file of each capture sequence with Android FileObserver and forwards modify
 * and delete-self events to registered callbacks as MODIFIED or DELETED. The companion keeps
 * process-wide maps from capture id to a callback list and to one FileObserver, so instances
 * watching the same id share a single observer. That observer is created and started on the first
 * registration for an id and stopped when its last callback is removed. Each instance records the
 * captures it registered and its callback, which stopWatching later uses to unregister them. All
 * companion methods synchronize on the companion.
 */
package app.brisaria.android.data.captures.local.utils

import android.os.Build
import android.os.FileObserver
import app.brisaria.android.data.captures.local.CaptureSequence
import com.brisaria.sdk.sequence.MAPSequence
import java.io.File

class SequenceCaptureObserver : CaptureObserver {

    companion object {
        private const val OBSERVED_EVENTS = FileObserver.MODIFY or FileObserver.DELETE_SELF

        private val callbacks = hashMapOf<String, MutableList<CaptureObserver.Companion.CaptureEventCallback>>()
        private val observers = hashMapOf<String, FileObserver>()

        @Synchronized
        private fun addWatcher(id: String, file: File, callback: CaptureObserver.Companion.CaptureEventCallback) {
            if (!callbacks.containsKey(id)) {
                callbacks[id] = ArrayList(DEFAULT_CALLBACKS_AMOUNT)
                observers[id] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    object :
                        FileObserver(file, OBSERVED_EVENTS) {
                        override fun onEvent(event: Int, path: String?) {

                            handleStatusFileEvent(event, id)
                        }
                    }
                } else {
                    object : FileObserver(file.absolutePath, OBSERVED_EVENTS) {
                        override fun onEvent(event: Int, path: String?) {
                            handleStatusFileEvent(event, id)
                        }
                    }
                }
                // Only a newly created observer is started here; later registrations for the same
                // id just append their callback.
                observers[id]!!.startWatching()
            }
            callbacks[id]?.add(callback)
        }

        @Synchronized
        internal fun handleStatusFileEvent(event: Int, captureId: String) {
            // The event value is compared with exact constants, so any other value is ignored;
            // callbacks are invoked while the companion lock is held.
            when (event) {
                FileObserver.MODIFY -> {
                    callbacks[captureId]?.forEach {
                        it.onEvent(captureId, CaptureObserver.Companion.CaptureEvent.MODIFIED)
                    }
                }

                FileObserver.DELETE_SELF -> {
                    callbacks[captureId]?.forEach {
                        it.onEvent(captureId, CaptureObserver.Companion.CaptureEvent.DELETED)
                    }
                }
            }
        }

        @Synchronized
        private fun removeWatcher(id: String, callback: CaptureObserver.Companion.CaptureEventCallback) {
            callbacks[id]?.remove(callback)
            // The observer is stopped only once no callbacks remain, so other instances registered
            // for the same id keep receiving events.
            if (callbacks[id]?.isEmpty() == true) {
                callbacks.remove(id)
                observers.remove(id)?.stopWatching()
            }
        }

        private const val DEFAULT_CALLBACKS_AMOUNT = 3
    }

    private var captures: List<CaptureSequence>? = null
    private lateinit var callback: CaptureObserver.Companion.CaptureEventCallback
    private var stopped: Boolean = false

    @Synchronized
    override fun startWatching(captures: List<CaptureSequence>, callback: CaptureObserver.Companion.CaptureEventCallback) {
        // Each instance watches one list at a time; calls made while it is watching return here.
        if (this.captures != null) {
            // Already observing
            return
        }

        // Copy trimmed to the captures actually registered, e.g. three captures with one missing
        // status file leave two, so stopWatching unregisters only ids that were added.
        val observableCaptures = ArrayList(captures)
        captures.forEach {
            val statusFile = MAPSequence.getStatusFile(File(it.capture.privateFolderPath))
            if (statusFile != null && statusFile.exists()) {
                addWatcher(it.id, statusFile, callback)
                // Set only when some capture is registered; with none, the kept list is empty and
                // stopWatching never reads this property.
                this.callback = callback
            } else {
                observableCaptures.remove(it)
            }
        }

        this.captures = observableCaptures
        stopped = false
    }

    @Synchronized
    override fun stopWatching() {
        captures?.let {
            if (stopped) return // Already stopped
            it.forEach { capture ->
                removeWatcher(capture.id, callback)
            }
            stopped = true
            // Clearing the list lets the same instance call startWatching again.
            captures = null
        }
    }
}
