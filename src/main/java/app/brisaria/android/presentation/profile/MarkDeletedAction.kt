/*
 * Sets the shared deleted flag to true; calling again changes nothing.
 */
package app.brisaria.android.presentation.profile

import androidx.compose.runtime.MutableState

class MarkDeletedAction(
    private val isDeleted: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = run { isDeleted.value = true }
}
