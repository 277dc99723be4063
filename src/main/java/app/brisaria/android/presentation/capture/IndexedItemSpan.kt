package app.brisaria.android.presentation.capture

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Indexed span lambda for grid items: resolves the span from the item index and the item itself.
 */
class IndexedItemSpan(
    private val span: Function3<LazyGridItemSpanScope, Int, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // index must lie within items, so items must cover every index the grid asks a span for.
        return span(scope, index, items[index])
    }
}
