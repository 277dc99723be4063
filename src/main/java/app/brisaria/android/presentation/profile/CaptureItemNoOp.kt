/*
 * Capture callback that ignores its argument; invoking it has no effect.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.model.capture.Capture

object CaptureItemNoOp : (Capture) -> Unit {
    override fun invoke(capture: Capture) = run {}
}
