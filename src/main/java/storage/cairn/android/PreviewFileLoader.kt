package storage.cairn.android

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import uniffi.cairn_mobile.Entry

/** A revision-pinned copy of a file's bytes from [Cache], fetched under the preview's own [cancelled] flag;
 *  progress surfaces through [fraction]. */
internal suspend fun loadPreviewFile(
    ctx: Context,
    folderName: String,
    e: Entry,
    cancelled: AtomicBoolean,
    fraction: MutableFloatState,
): File {
    val h = OpenFolders.get(ctx, folderName)
    // Unknown size is passed as zero; fraction updates only when total is positive, so a zero
    // total never divides and leaves it unchanged.
    return Cache.file(ctx, h, e.`object`, e.revision, e.display, e.size ?: 0uL, { cancelled.get() }) { done: Long, total: Long ->
        if (total > 0) fraction.floatValue = done.toFloat() / total
    }
}
