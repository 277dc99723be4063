/*
 * Suspend lambda with a CoroutineScope receiver that shows its fixed message in the given snackbar
 * host; the scope argument is unused.
 */
package app.brisaria.android.presentation.capture.edit

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

class ShowSnackbarMessage(
    private val snackbarHostState : SnackbarHostState,
    private val message: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar(message = message)
    }
}
