package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.model.capture.Capture

// Orders captures from the newest to the oldest capture time.
public class ProfileViewModelHandleCapturesCollectedComparator : Comparator<Capture> {
   override fun compare(a: Capture, b: Capture): Int {
      // Swapping b and a makes later timestamps sort first; ties return zero.
      return compareValues(b.captureTimestampMillis, a.captureTimestampMillis)
   }
}
