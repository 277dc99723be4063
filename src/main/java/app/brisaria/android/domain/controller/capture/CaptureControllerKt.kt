/*
 * Reads a CapturesResource as a plain list, giving the passed default, or an empty list if none is
 * passed, while Initializing.
 */
package app.brisaria.android.domain.controller.capture

import app.brisaria.android.domain.model.capture.Capture

fun CaptureController.CapturesResource.unwrap(default: List<Capture> = emptyList()) = when (this) {
    is CaptureController.CapturesResource.Ready -> result
    CaptureController.CapturesResource.Initializing -> default
}
