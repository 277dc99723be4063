/*
 * Declares a capture that also exposes its SDK capture and storage size in bytes.
 */
package app.brisaria.android.data.captures.local

import app.brisaria.android.domain.model.capture.Capture
import com.brisaria.sdk.sequence.MLYCapture

interface CaptureSequence : Capture {
  val capture: MLYCapture
  val sizeInBytes: Long
}
