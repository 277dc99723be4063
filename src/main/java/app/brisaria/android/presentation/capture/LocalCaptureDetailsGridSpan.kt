package app.brisaria.android.presentation.capture

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Grid span lambda mapping to GridItemSpan(maxLineSpan), so the item takes the full row width.
 */
internal object LocalCaptureDetailsGridSpan : Function1<LazyGridItemSpanScope, GridItemSpan> {
    /**
     * The parameter is the span scope despite its name. With 3 columns, maxLineSpan is 3, so the
     * span is 3.
     */
    override fun invoke(maxLineSpan: LazyGridItemSpanScope): GridItemSpan {
        return GridItemSpan(maxLineSpan.maxLineSpan)
    }
}
