package storage.cairn.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uniffi.cairn_mobile.Entry

/** Resolves the grid span of the entry at a given index. */
internal class GridSpanFunction(
    private val span: (LazyGridItemSpanScope, Entry) -> GridItemSpan,
    private val items: List<Entry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Index must be valid for the same list the grid was given, or items[index] throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
