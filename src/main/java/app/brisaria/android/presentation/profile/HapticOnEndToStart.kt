/*
 * Plays a long-press haptic only when a swipe-to-dismiss box sits in the end-to-start position.
 */
package app.brisaria.android.presentation.profile

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class HapticOnEndToStart(
    private val dismissState: SwipeToDismissBoxState,
    private val haptic: HapticFeedback,
) {
    fun run() {
        // Reads currentValue, not targetValue, so any other value, including a drag still in
        // progress, does nothing.
        if (dismissState.currentValue == SwipeToDismissBoxValue.EndToStart) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
}
