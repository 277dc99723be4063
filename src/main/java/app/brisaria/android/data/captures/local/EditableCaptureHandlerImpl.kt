/*
 * Tracks one capture sequence on disk and exposes it as an editable capture through a state flow.
 * startWatching finds the sequence in the configured directories and wraps it in
 * CaptureSequenceImpl. It then registers an observer callback and publishes Ready. Later observer
 * events either reload the capture, or publish Ready(null) and stop watching. updateCapture
 * reloads the sequence, applies every delete modifier before any rotate modifier, and persists
 * status after each rotation.
 */
package app.brisaria.android.data.captures.local

import androidx.annotation.VisibleForTesting
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.data.captures.local.utils.CaptureObserver
import app.brisaria.android.data.captures.local.utils.SequenceCaptureObserver
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.capture.EditableCaptureHandler
import app.brisaria.android.domain.model.capture.LatLng
import com.brisaria.sdk.internal.utils.MapSequencesController
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.util.ExifUtils
import java.io.File
import java.io.IOException
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EditableCaptureHandlerImpl(
    private val directoriesToScan: List<File>,
    private val mapSequencesController: MapSequencesController,
    private val applicationScope: CoroutineScope,
    ): EditableCaptureHandler {
    /**
     * Starts as Initializing and keeps that value when startWatching finds no sequence for the id;
     * all writes go through asMutable.
     */
    override val captureResource: StateFlow<EditableCaptureHandler.CaptureResource> =
        MutableStateFlow<EditableCaptureHandler.CaptureResource>(
            EditableCaptureHandler.CaptureResource.Initializing)

    private val observer: CaptureObserver = SequenceCaptureObserver()

    override suspend fun startWatching(id: String) {
        val sequence = loadSequence(id)
        if (sequence != null) {
            val editableCapture = CaptureSequenceImpl(sequence)
            // The observer gets a one-element list, so its events only concern this capture.
            observer.startWatching(listOf(editableCapture)) { captureId, captureEvent ->
                onCaptureEvent(captureId, captureEvent)
            }
            captureResource.asMutable().value = EditableCaptureHandler.CaptureResource.Ready(editableCapture)
        }
    }

    @VisibleForTesting
    internal fun onCaptureEvent(
        captureId: String,
        captureEvent: CaptureObserver.Companion.CaptureEvent
    ) {
        when (captureEvent) {
            CaptureObserver.Companion.CaptureEvent.MODIFIED -> {
                // The reload runs on the IO dispatcher in the application scope, so it does not
                // block or depend on the caller. If the sequence is gone by then, loadCapture
                // yields null and Ready(null) is published.
                applicationScope.launch(Dispatchers.IO) {
                    captureResource.asMutable().value =
                        EditableCaptureHandler.CaptureResource.Ready(loadCapture(captureId))
                }
            }

            CaptureObserver.Companion.CaptureEvent.DELETED -> {
                // After a deletion the observer is stopped, so a new startWatching call is needed
                // to get further events.
                observer.stopWatching()
                captureResource.asMutable().value = EditableCaptureHandler.CaptureResource.Ready(null)
            }

            else -> { }
        }
    }

    override fun stopWatching() {
        observer.stopWatching()
    }

    override suspend fun updateCapture(
        id: String,
        modifiers: List<EditableCapture.Companion.Modifier>
    ): Boolean {
        // Returns false only when no directory holds the sequence; otherwise it returns true, even
        // if no modifier matched an image.
        val sequence = loadSequence(id) ?: return false
        // Deletions run first whatever their position in the modifiers list.
        modifiers.filterIsInstance<EditableCapture.Companion.Delete>().forEach { deleteModifier ->
            sequence.deleteImage(File(deleteModifier.image.uri))
        }
        modifiers.filterIsInstance<EditableCapture.Companion.Rotate>().forEach { rotateModifier ->
            val file = sequence.images.firstOrNull { it.path == rotateModifier.image.uri }
            if (file != null) {
                // True requests a rotation to the right; any other direction passes false.
                ExifUtils.rotateImage(rotateModifier.rotationDirection == EditableCapture.Companion.Rotate.Companion.Direction.RIGHT, file)
            }
            // Status is persisted once per rotate modifier, even when no image path matched.
            MAPSequence.persistStatus(sequence)
        }
        return true
    }

    // Returns the first sequence with this id found in any of the scanned directories.
    private suspend fun loadSequence(id: String): MAPSequence? {
        // Directories are searched in list order, so the earliest directory holding the id wins;
        // an empty list yields null.
        for (directory in directoriesToScan) {
            mapSequencesController.getSequence(directory, id)?.let {
                return it
            }
        }
        return null
    }

    private suspend fun loadCapture(id: String): EditableCapture? {
        return loadSequence(id)?.let { CaptureSequenceImpl(it) }
    }

    /**
     * Most properties are computed once, when the wrapper is built, from the sequence's files and
     * status; id, state and errorCode are read from the sequence on each access.
     */
    private class CaptureSequenceImpl(
        override val sequence: MAPSequence
    ) : CaptureSequence, EditableCapture {
        override val id: String
            get() = sequence.sequenceKey
        override val state: Capture.Companion.CaptureState
            get() = sequence.status.uploadStage.let { with(LocalCapture) { it.toCaptureState() } }
        override val errorCode: Capture.Companion.ErrorCode
            get() = Capture.Companion.ErrorCode.NO_ERROR
        /**
         * Nothing in this class sets distance or location, so they stay 0 and null.
         */
        override var distance: Float = 0f
            private set
        override var location: LatLng? = null
            private set
        override val captureTimestampMillis = sequence.sequenceDate.time
        /**
         * Uses the device's current default time zone rather than one taken from the sequence.
         */
        override val captureTimeZone: TimeZone = TimeZone.getDefault()
        /**
         * The first image file is the preview; a sequence with no images gets NoImage.
         */
        override val previewImage: Capture.Companion.ImageResource = sequence.images.firstOrNull()?.path?.let {
            Capture.Companion.ImageResource.FileBasedImageResource(it)
        } ?: Capture.Companion.ImageResource.NoImage
        override val imagesNumber = sequence.status.originalImagesAmount
        /**
         * Total of the file lengths; for example, files of 1000 and 2500 bytes give 3500.
         */
        override val sizeInBytes: Long = sequence.images.sumOf {
            it.length()
        }
        // Images whose EXIF data cannot be read are skipped.
        override val images = sequence.images.mapNotNull { imageFile ->
            try {
                // Each image is read fully into memory once, and those bytes are used for both the
                // location and the creation date.
                with(imageFile.readBytes()) {
                    val location = ExifUtils().getLocationFor(this)
                    EditableCapture.Companion.LocalImageDetails(
                        Capture.Companion.ImageResource.FileBasedImageResource(imageFile.absolutePath),
                        ExifUtils.getDateCreatedFor(this, imageFile.name).time,
                        ExifUtils.getImageRotationDegrees(imageFile),
                        location.bearing,
                        location = LatLng(
                            location.latitude.toFloat(),
                            location.longitude.toFloat()
                        )
                    )
                }
            } catch (fileNotFound: IOException) {
                // Catches any IOException, not only a missing file; mapNotNull then drops the
                // image.
                MAPSdkLogger.w(TAG, "File not found while read", fileNotFound)
                null
            } catch (illegalState: IllegalStateException) {
                MAPSdkLogger.w(TAG, "IllegalState while read", illegalState)
                null
            }
        }
    }

    companion object {
        private const val TAG = "EditableCaptureHandlerImpl"
    }
}
