/*
 * Scans each configured directory for sequences through the sequences controller, wraps each one
 * as a LocalCapture and publishes them newest first through a state flow that starts as Loading. A
 * synchronized list mirrors the published list, so observer events can delete or replace single
 * entries and publish a fresh Ready list. loadMore scans only once until onClean clears the loaded
 * flag. reload calls onClean, resets the flow to Loading and scans again, and every scan restarts
 * the observer with the new list.
 */
package app.brisaria.android.data.captures.local

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.data.captures.local.utils.CaptureObserver
import app.brisaria.android.data.captures.local.utils.SequenceCaptureObserver
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.CaptureFetcher
import com.brisaria.sdk.internal.utils.IMapSequencesController
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.sequence.MAPSequence
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LocalCapturesFetcher(
    private val directoriesToScan: List<File>,
    private val mapSequencesController: IMapSequencesController,
    private val applicationScope: CoroutineScope,
) : CaptureFetcher {
    /**
     * Exposed as read-only, but written through asMutable, which relies on this being built as a
     * MutableStateFlow.
     */
    override val captures: StateFlow<Resource<List<Capture>>> =
        MutableStateFlow<Resource<List<Capture>>>(Resource.Loading())

    /**
     * Set to true only after a scan has finished, and back to false only by onClean, so later
     * loadMore calls return at once.
     */
    private val loaded = AtomicBoolean(false)
    private val capturesObserver: CaptureObserver = SequenceCaptureObserver()

    /**
     * Iterating a synchronized list is not locked by the list itself, so every filter or
     * firstOrNull below runs inside synchronized on this list, together with the clear and addAll
     * that follow it.
     */
    private val synchronizedCaptures = Collections.synchronizedList(mutableListOf<Capture>())

    override suspend fun loadMore() {
        if (loaded.get()) return

        val captures =
            directoriesToScan
                .map {
                    mapSequencesController
                        .getSequences(it)
                        .map { sequence -> LocalCapture(sequence) }
                }.flatten()
                .sortedByDescending { it.captureTimestampMillis }

        loaded.set(true)
        synchronized(synchronizedCaptures) {
            synchronizedCaptures.clear()
            synchronizedCaptures.addAll(captures)
        }
        this.captures.asMutable().emit(Resource.Ready(captures))
        // The observer watches exactly the list that was just published, and each event it reports
        // is handled by onCaptureEvent.
        capturesObserver.startWatching(captures) { id, event -> onCaptureEvent(id, event) }
    }

    private fun onCaptureEvent(
        captureId: String,
        captureEvent: CaptureObserver.Companion.CaptureEvent,
    ) {
        when (captureEvent) {
            // Runs on the thread that delivered the event. Removing an id that is not in the list
            // leaves the contents unchanged but still publishes them again.
            CaptureObserver.Companion.CaptureEvent.DELETED -> {
                val newCaptures =
                    synchronized(synchronizedCaptures) {
                        val newCaptures =
                            synchronizedCaptures
                                .filter { it.id != captureId }
                                .sortedByDescending { it.captureTimestampMillis }
                        synchronizedCaptures.clear()
                        synchronizedCaptures.addAll(newCaptures)
                        newCaptures
                    }

                captures.asMutable().value = Resource.Ready(newCaptures)
                MAPSdkLogger.d(TAG, "capture (of ${newCaptures.size}) deleted: $captureId")
            }

            CaptureObserver.Companion.CaptureEvent.MODIFIED -> {
                // The reload runs on the IO dispatcher in the application scope, so it is not
                // cancelled by onClean.
                applicationScope.launch(Dispatchers.IO) {
                    val capture = synchronized(synchronizedCaptures) {
                        synchronizedCaptures.firstOrNull { it.id == captureId }
                    }
                    if (capture is LocalCapture) {
                        // A null result from reloadSequence ends the update and leaves the list
                        // unchanged.
                        val reloadedSequence = mapSequencesController.reloadSequence(capture.capture as MAPSequence)
                            ?: return@launch
                        val reloadedLocalCapture = LocalCapture(reloadedSequence)
                        // Here newS holds the cached sequence and oldS holds the reloaded one.
                        // Equal lastModified values still go on to replace the entry.
                        val newS = capture.capture
                        val oldS = reloadedLocalCapture.capture
                        // Skip reloads that are older than the cached capture
                        if (newS.lastModified > oldS.lastModified) return@launch
                        val newCaptures =
                            synchronized(synchronizedCaptures) {
                                // The list is read again under the lock because it may have
                                // changed while reloadSequence ran.
                                val l = synchronizedCaptures.filter { it.id != captureId }.toMutableList()
                                // Only re-add if the capture was not removed in the meantime
                                synchronizedCaptures.firstOrNull { it.id == captureId }?.let { _ ->
                                    l.add(reloadedLocalCapture)
                                }
                                l.sortedByDescending { it.captureTimestampMillis }.also {
                                    synchronizedCaptures.clear()
                                    synchronizedCaptures.addAll(it)
                                }
                            }

                        captures.asMutable().value = Resource.Ready(newCaptures)
                        MAPSdkLogger.d(TAG, "capture (of ${newCaptures.size}) modified: $captureId")
                    }
                }
            }
            else -> {
            }
        }
    }

    override suspend fun reload() {
        onClean()
        // Collectors see Loading before the new scan publishes Ready.
        captures.asMutable().value = Resource.Loading()
        loadMore()
    }

    override fun onClean() {
        // Stopping the old observer first keeps its events from acting on the list that is about
        // to be replaced. loadMore starts a new observer.
        capturesObserver.stopWatching()
        loaded.set(false)
    }

    companion object {
        private const val TAG = "LocalCapturesFetcher"
    }
}
