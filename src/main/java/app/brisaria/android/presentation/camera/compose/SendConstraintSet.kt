/*
 * When called, offers one fixed ConstraintSet to a channel via trySend without suspending; if the
 * channel refuses it, the set is dropped.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.constraintlayout.compose.ConstraintSet
import kotlinx.coroutines.channels.Channel

class SendConstraintSet(
    private val channel: Channel<ConstraintSet>,
    private val constraintSet: ConstraintSet,
) : () -> Unit {
    override fun invoke() {
        channel.trySend(constraintSet)
    }
}
