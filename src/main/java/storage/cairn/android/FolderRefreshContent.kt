/*
 * Shows a folder's entries under pull-to-refresh, as an adaptive grid or a list, or else an error
 * message or a spinner. Pulling launches refreshFolder in the given scope. It reads the folder on
 * the IO dispatcher and writes the shared listing, error and refreshing states, which invoke reads
 * back to choose what to draw. Each entry goes through folderItem to EntryRow, with a callback
 * that stores the tapped entry in opening.
 */
package storage.cairn.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.cairn_mobile.Entry
import uniffi.cairn_mobile.Listing

@OptIn(ExperimentalMaterial3Api::class)
private class FolderRefreshContent(private val scope: CoroutineScope, private val listing: MutableState<Listing?>, private val ctx: Context, private val place: Place, private val error: MutableState<String?>, private val refreshing: MutableState<Boolean>, private val showGrid: Boolean, private val entries: List<Entry>, private val open: (Place) -> Unit, private val opening: MutableState<Entry?>) {
    @Composable operator fun invoke() { PullToRefreshBox(isRefreshing = refreshing.value, onRefresh = { scope.launch { refreshFolder(refreshing, ctx, place, listing, error) } }) {
        // Branch order matters: once a listing is loaded it is drawn even if a later refresh set
        // error, because refreshFolder keeps the old listing on failure. So the message shows only
        // while nothing has been listed.
        when {
            // Adaptive cells fit as many columns of at least 110dp as the width allows; a 360dp
            // width gives 3 columns, since (360 + 2) / (110 + 2) is about 3.2.
            listing.value != null && showGrid -> LazyVerticalGrid(columns = GridCells.Adaptive(minSize = 110.dp), modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Keys must be unique within the lazy layout; two entries with the same object
                // make Compose throw.
                items(entries, key = { it.`object` } ) { folderItem(entries, it, place, open, opening) } }
            listing.value != null -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(entries, key = { it.`object` } ) { folderItem(entries, it, place, open, opening) } }
            error.value != null -> Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Not listed", style = MaterialTheme.typography.titleMedium); Text(error.value ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center) }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } } } }
}

/** One entry of the folder: a row that opens a subfolder through [open] and a file through [opening]. */
@Composable
internal fun folderItem(entries: List<Entry>, entry: Entry, place: Place, open: (Place) -> Unit, opening: MutableState<Entry?>) {
    EntryRow(place, entry, open) { opening.value = it }
}

/** Reads the folder again, with the indicator up for the whole read. */
internal suspend fun refreshFolder(refreshing: MutableState<Boolean>, ctx: Context, place: Place, listing: MutableState<Listing?>, error: MutableState<String?>) {
    refreshing.value = true
    try {
        // The read runs on the IO dispatcher so the main thread keeps drawing the refresh
        // indicator.
        listing.value = withContext(Dispatchers.IO) { OpenFolders.get(ctx, place.folder).list(place.dir) }
        error.value = null
    } catch (e: Exception) {
        // On failure the previous listing is left as it was; only the message changes.
        error.value = describe(e)
    }
    // Lowered after either outcome so PullToRefreshBox hides its indicator.
    refreshing.value = false
}
