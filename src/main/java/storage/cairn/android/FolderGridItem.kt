/*
 * Renders one grid cell for each index of items and makes it clickable. A tap first sets the
 * shared opening flag to true and then hands the entry to open. The flag is the same MutableState
 * that FolderListItem writes, so either layout can report that an open is in progress.
 */
package storage.cairn.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import uniffi.cairn_mobile.Entry

internal class FolderGridItem(
    private val items: List<Entry>,
    private val place: Place,
    private val open: (Entry) -> Unit,
    private val opening: MutableState<Boolean>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        val folder = place.folder
        // The handler is rebuilt only when entry, open or place changes, so recomposing with the
        // same entry reuses it.
        val onOpen = remember(entry, open, place) { FolderEntryClick(entry, open, place, opening) }
        // The test tag embeds the entry's display value; a display of photos gives the tag
        // entry-photos.
        Cell(folder, entry, Modifier.clickable(onClick = onOpen).testTag("entry-${entry.display}"))
    }
}

/** Opens [entry]; [opening] says that it is being opened. */
internal class FolderEntryClick(
    private val entry: Entry,
    private val open: (Entry) -> Unit,
    private val place: Place,
    private val opening: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before open runs, so it already reads true while open is working.
        opening.value = true
        open(entry)
    }
}
