/*
 * Provides two Modifier extensions for pointer input: one absorbs clicks without visual feedback,
 * the other keeps one pointer active by consuming events from any others.
 */
package app.brisaria.android.presentation.common.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope

@Composable
fun Modifier.swallowClick(): Modifier {
    // Remembered so the same interaction source survives recomposition; with a null indication no
    // ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        indication = null,
        interactionSource = interactionSource
    ) {
        // do nothing
    }
}

// Tracks the first pressed pointer and consumes changes of any other pointer while it stays down.
fun Modifier.disableSplitMotionEvents() =
    pointerInput(Unit) {
        coroutineScope {
            // -1 marks that no pointer is being tracked.
            var currentId: Long = -1L
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass runs before child composables see the event, so consuming
                    // here hides extra pointers from descendants.
                    val event = awaitPointerEvent(PointerEventPass.Initial)

                    event.changes.forEach { pointerInfo ->
                        when {
                            pointerInfo.pressed && currentId == -1L -> {
                                currentId = pointerInfo.id.value
                            }

                            !pointerInfo.pressed && currentId == pointerInfo.id.value -> {
                                currentId = -1L
                            }

                            // Example: finger A goes down and sets currentId; finger B's changes
                            // are consumed until A lifts and resets currentId to -1.
                            pointerInfo.id.value != currentId && currentId != -1L -> pointerInfo.consume()

                            else -> Unit
                        }
                    }
                }
            }
        }
    }
