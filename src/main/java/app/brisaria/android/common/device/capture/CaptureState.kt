/*
 * Steps an image capture can reach, each with a fixed index from 0 to 6.
 */
package app.brisaria.android.common.device.capture

enum class CaptureState(val index: Int) {
    TRIGGERED(0),
    CAPTURE_STARTED(1),
    CAPTURE_COMPLETED(2),
    IMAGE_AVAILABLE(3),
    SAVED(4),
    FAILED(5),
    DROPPED(6);
}
