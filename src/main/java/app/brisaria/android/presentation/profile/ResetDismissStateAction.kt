package app.brisaria.android.presentation.profile

import androidx.compose.material3.SwipeToDismissBoxState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a reset of the swipe-to-dismiss state in [scope].
 */
class ResetDismissStateAction(
    private val scope: CoroutineScope,
    private val dismissState: SwipeToDismissBoxState,
) : () -> Unit {
    override fun invoke() {
        // reset() suspends, so it runs in a new coroutine in scope rather than in the caller.
        scope.launch { dismissState.reset() }
    }
}
