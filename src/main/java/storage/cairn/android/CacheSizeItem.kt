/*
 * Renders the cache size held in a shared long state, plus a button that clears the cache and
 * measures it again in the given scope; writing that state recomposes the label.
 */
package storage.cairn.android

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Section "On this phone": the opened-files/thumbnails cache size with a
 * Clear action that empties the cache and then reads its size again. */
@Composable
internal fun LazyItemScope.CacheSizeItem(
    context: Context,
    scope: CoroutineScope,
    cacheSize: MutableLongState,
) {
    Header("On this phone")
    // Formats the byte count as a short, locale-aware size string, read again on each
    // recomposition.
    Labeled(
        "Opened files and thumbnails",
        Formatter.formatShortFileSize(context, cacheSize.longValue),
    )
    TextButton(
        onClick = {
            scope.launch {
                // Clearing finishes before the size is read, so the stored value reflects the
                // emptied cache; both file operations run on the IO dispatcher.
                withContext(Dispatchers.IO) { Cache.clear(context) }
                cacheSize.longValue = withContext(Dispatchers.IO) { Cache.size(context) }
            }
        },
        modifier = Modifier.padding(horizontal = 8.dp),
    ) { Text("Clear thumbnails and opened files") }
}
