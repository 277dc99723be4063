/*
 * Callback that queues one fixed constraint set into the channel without suspending; the result of
 * trySend is not checked, so a rejected send is not retried.
 */
package app.brisaria.android.common.design.components

import androidx.constraintlayout.compose.ConstraintSet
import kotlinx.coroutines.channels.Channel

class ConstraintSetSender(
    private val channel: Channel<ConstraintSet>,
    private val constraintSet: ConstraintSet
) : () -> Unit {
    override fun invoke() {
        channel.trySend(constraintSet)
    }
}
