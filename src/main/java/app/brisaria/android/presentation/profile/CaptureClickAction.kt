/*
 * Binds one capture to a click callback, so invoking it reports that capture.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.model.capture.Capture

class CaptureClickAction(
    private val onClick: (Capture) -> Unit,
    private val capture: Capture,
) :
    () -> Unit {
    override fun invoke() = onClick(capture)
}
