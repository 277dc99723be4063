/*
 * Animates a layout between constraint sets received from a channel, one change at a time. Each
 * new set goes into whichever of startConstraint or endConstraint the progress value is heading
 * towards. Progress is then animated to that end, and direction flips for the next change.
 */
package app.brisaria.android.common.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSet
import kotlinx.coroutines.channels.Channel

suspend fun animateConstraintChanges(
    channel: Channel<ConstraintSet>,
    direction: MutableIntState,
    progress: Animatable<Float, AnimationVector1D>,
    animateChangesSpec: AnimationSpec<Float>,
    finishedAnimationListener: (() -> Unit)?,
    startConstraint: MutableState<ConstraintSet>,
    endConstraint: MutableState<ConstraintSet>,
) {
    // Suspends until a set arrives and exits only when the channel is closed; because animateTo
    // suspends, sets sent during an animation wait in the channel.
    for (constraintSet in channel) {
        var newConstraintSet = constraintSet

        // Skip to the latest pending set if one is already queued
        channel.tryReceive().onSuccess {
            // At most one extra pending set is taken per pass, so the set received first is
            // replaced without being animated.
            newConstraintSet = it
        }

        val currentConstraint =
            if (direction.value == 1) startConstraint.value else endConstraint.value

        // A set equal to the one on screen triggers no animation, no direction flip and no
        // listener call.
        if (newConstraintSet != currentConstraint) {
            // Place the new set at the end the animation is heading towards
            if (direction.value == 1) {
                endConstraint.value = newConstraintSet
            } else {
                startConstraint.value = newConstraintSet
            }

            progress.animateTo(
                direction.value.toFloat(),
                animateChangesSpec
            )

            // Example: with direction 1, progress goes to 1.0 and endConstraint is shown;
            // direction becomes 0, so the next set goes into startConstraint and progress returns
            // to 0.0.
            direction.value = if (direction.value == 1) 0 else 1
            finishedAnimationListener?.invoke()
        }
    }
}
