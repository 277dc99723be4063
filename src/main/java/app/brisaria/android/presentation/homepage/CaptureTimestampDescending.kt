/*
 * Orders captures newest first by comparing b's capture timestamp against a's, reversing ascending
 * order.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.domain.model.capture.Capture

internal class CaptureTimestampDescending : Comparator<Capture> {
	override fun compare(
		a: Capture,
		b: Capture,
	): Int = (b.captureTimestampMillis).compareTo(a.captureTimestampMillis)
}
