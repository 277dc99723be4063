/*
 * Enumerates capture device implementations; CAMERA2 is the only entry.
 */
package app.brisaria.android.common.device.capture

enum class CaptureDeviceImplementation {
    CAMERA2
}
