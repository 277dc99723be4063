package app.brisaria.android.common.java

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * This class provides a way to transform StateFlow objects. The current value
 * is read through [retrieveValue], while collectors receive the emissions of [flow].
 */
internal class TransformedStateFlow<T>(
    private val retrieveValue: () -> T,
    private val flow: Flow<T>,
) : StateFlow<T> {

    /**
     * Always one element, read through retrieveValue.
     */
    override val replayCache: List<T>
        get() = listOf(value)

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        return coroutineScope {
            // Each collector gets its own StateFlow scoped to this collection, so repeated equal
            // values are dropped and sharing stops on cancellation.
            val flow = flow.stateIn(this)
            flow.collect(collector)
        }
    }

    override val value: T
        get() = retrieveValue()
}
