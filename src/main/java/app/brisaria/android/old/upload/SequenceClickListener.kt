/*
 * Wraps a callback; onClick forwards the tapped sequence to it unchanged.
 */
package app.brisaria.android.old.upload

import com.brisaria.sdk.sequence.MAPSequence

class SequenceClickListener(
    val clickListener: (sequence: MAPSequence) -> Unit
) {
    fun onClick(sequence: MAPSequence) {
        clickListener.invoke(sequence)
    }
}
