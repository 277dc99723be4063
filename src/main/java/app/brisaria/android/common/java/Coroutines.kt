package app.brisaria.android.common.java

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * A flow that computes the value of each call
 * This is useful to work with values that are not streams, but are stored as singles in other parts
 * of the library.
 * When collected, this flow will collect the latest from the [retrieveValue] function, then
 * change the value of the flow when the [flow] emits
 * @param retrieveValue A function that retrieves the current value to be emitted
 * @param flow the flow upstream from which the [StateFlow] will use its values.
 */
fun <T> stateFlow(retrieveValue: () -> T, flow: Flow<T>): StateFlow<T> {
    return TransformedStateFlow(retrieveValue, flow)
}

inline fun <reified T, R> combineStates(
    stateFlows: Array<StateFlow<T>>,
    crossinline transform: (Array<T>) -> R,
): StateFlow<R> {
    return stateFlow(
        {
            // On read, the transform runs over the current value of every source.
            val values = stateFlows.map { it.value }
            transform(values.toTypedArray())
        },
        combine(*stateFlows) {
            transform(it)
        },
    )
}
