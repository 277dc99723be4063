package app.brisaria.android.presentation.explore

/**
 * Fits a one-argument callback where a (Boolean, Int) function is expected.
 */
internal class DeletionResultHandler(
  private val onDeletion: (Boolean) -> Unit,
) : (Boolean, Int) -> Unit {
  override fun invoke(
    isDeleted: Boolean,
    convenienceId: Int,
  ) {
    // Only the result is passed on; the second argument is ignored.
    onDeletion(isDeleted)
  }
}
