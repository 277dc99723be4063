package app.brisaria.android.presentation.camera.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Runs animations based on ConstraintSet instances received from a channel
 *
 * @param channel The channel to receive ConstraintSet objects from
 * @param direction State tracking the animation direction (0 or 1)
 * @param progress Animatable animating the progress value
 * @param animateChangesSpec Animation specification for progress animation
 * @param finishedAnimationListener Optional callback when animation finishes
 * @param startConstraint Initial constraint set state
 * @param endConstraint Final constraint set state
 */
class ConstraintSetAnimationLoop(
    private val channel: Channel<ConstraintSet>,
    private val direction: MutableIntState,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val animateChangesSpec: AnimationSpec<Float>,
    private val finishedAnimationListener: (() -> Unit)?,
    private val startConstraint: MutableState<ConstraintSet>,
    private val endConstraint: MutableState<ConstraintSet>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ends only when the channel is closed; sets sent while animateTo suspends wait in the
        // channel.
        for (constraintSetFromSource in channel) {
            // tryReceive takes at most one further queued set, which then replaces this one.
            var constraintSet = constraintSetFromSource

            // To avoid lining up animations, only the last received item is required.
            constraintSet = channel.tryReceive().getOrNull() ?: constraintSet

            // After each animation progress equals 1 - direction, so with direction 1 progress
            // rests at 0 and start is the shown set.
            val current =
                if (direction.intValue == 1) startConstraint.value else endConstraint.value
            if (constraintSet != current) {
                // The idle end receives the new set, e.g. direction 1: end = new, progress 0 to 1,
                // then direction becomes 0.
                if (direction.intValue == 1) {
                    endConstraint.value = constraintSet
                } else {
                    startConstraint.value = constraintSet
                }

                // Animate
                progress.animateTo(direction.intValue.toFloat(), animateChangesSpec)
                direction.intValue = if (direction.intValue == 1) 0 else 1

                // Runs once per finished animation, never for a set equal to the shown one.
                finishedAnimationListener?.invoke()
            }
        }
    }
}
