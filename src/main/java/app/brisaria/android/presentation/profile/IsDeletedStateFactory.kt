/*
 * Each call creates a new observable deleted flag, starting as false.
 */
package app.brisaria.android.presentation.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object IsDeletedStateFactory : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
