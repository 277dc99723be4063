/*
 * Loading status of an editable capture: Initializing, or Ready holding a nullable capture.
 */
package app.brisaria.android.domain.model.capture

interface EditableCaptureHandler {

    sealed class CaptureResource {
        object Initializing : CaptureResource()

        class Ready(val capture: EditableCapture?) : CaptureResource()
    }

}
