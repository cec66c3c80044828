/*
 * Renders one EntryRow for each list index. The row's click sets the shared opening flag to true
 * before passing that entry to open, and open itself is also handed to EntryRow as is.
 */
package storage.cairn.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uniffi.cairn_mobile.Entry

internal class FolderListItem(
    private val items: List<Entry>,
    private val place: Place,
    private val open: (Entry) -> Unit,
    private val opening: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Remembered with no keys, this setter is created once per item and keeps the opening
        // state it captured first.
        val onOpen = remember { { busy: Boolean -> opening.value = busy } }
        EntryRow(place, items[index], { onOpen(true); open(items[index]) }, open)
    }
}
