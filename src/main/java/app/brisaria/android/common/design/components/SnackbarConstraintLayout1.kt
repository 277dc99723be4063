/*
 * Offers endConstraint to the channel without suspending; trySend's result is ignored, so a send
 * the channel refuses is dropped.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstraintSet
import kotlinx.coroutines.channels.Channel

internal class SnackbarConstraintLayout1(
    val channel: Channel<ConstraintSet>,
    val endConstraint: ConstraintSet,
) : Function0<Unit> {
    override fun invoke() {
        channel.trySend(element = endConstraint)
    }
}
