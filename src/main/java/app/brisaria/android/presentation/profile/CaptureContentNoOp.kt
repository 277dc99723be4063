/*
 * A capture callback that accepts any capture and does nothing.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.model.capture.Capture

object CaptureContentNoOp : (Capture) -> Unit {
    override fun invoke(capture: Capture) = Unit

}
