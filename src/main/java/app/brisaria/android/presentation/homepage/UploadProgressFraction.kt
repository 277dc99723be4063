package app.brisaria.android.presentation.homepage

import kotlin.math.max

/**
 * The division is done in Float, so 30 of 120 MB gives 0.25, not 0.
 */
class UploadProgressFraction(
  private val uploadInProgressItem: HomepageViewModel.UploadInProgressItem,
) : () -> Float {
  // The total is clamped to at least 1 to avoid dividing by zero
  override fun invoke(): Float = uploadInProgressItem.uploadedSizeInMB.toFloat() / max(uploadInProgressItem.totalSizeInMB, 1L)
}
