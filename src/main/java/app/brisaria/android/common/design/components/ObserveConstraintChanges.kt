/*
 * Animates between two ConstraintSet slots as sets arrive on the channel. Each new set goes into
 * the slot the offset is heading toward. The Animatable then runs to that end, 0 or 1, and
 * direction flips, so the slots take turns as start and end. Each animation completes before the
 * next item is read.
 */
package app.brisaria.android.common.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSet
import kotlinx.coroutines.channels.Channel

internal suspend fun observeConstraintChanges(
    channel: Channel<ConstraintSet>,
    direction: MutableIntState,
    offsetFromStart: Animatable<Float, AnimationVector1D>,
    spec: AnimationSpec<Float>,
    onFinished: (() -> Unit)?,
    currentConstraintSet: MutableState<ConstraintSet>,
    nextConstraintSet: MutableState<ConstraintSet>,
) {
    for (item in channel) {
        // When a second set is already queued it is taken instead, so the earlier of two
        // back-to-back sends is skipped.
        val newConstraintSet = channel.tryReceive().getOrNull() ?: item
        // In case back to back events have the same constraints, don't animate them.
        val comparingWith =
            when (direction.intValue) {
                1 -> currentConstraintSet.value
                else -> nextConstraintSet.value
            }
        if (newConstraintSet != comparingWith) {
            when (direction.intValue) {
                1 -> nextConstraintSet.value = newConstraintSet
                else -> currentConstraintSet.value = newConstraintSet
            }
            // Direction 1 animates toward nextConstraintSet, and 0 animates back toward
            // currentConstraintSet.
            offsetFromStart.animateTo(direction.intValue.toFloat(), spec)
            direction.intValue =
                when (direction.intValue) {
                    1 -> 0
                    else -> 1
                }
            onFinished?.invoke()
        }
    }
}
