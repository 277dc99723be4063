/*
 * Camera failure carrying either a wrapped cause or a message.
 */
package app.brisaria.android.common.device.capture.camera

class CameraException : Exception {
    constructor(source: Exception?) : super(source)
    constructor(reason: String?) : super(reason)
}
