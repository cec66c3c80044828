package storage.cairn.android

import android.content.Context
import uniffi.cairn_mobile.Entry
import uniffi.cairn_mobile.HttpRequest

/** The open folder's content request for one video, or null on failure. */
internal suspend fun loadVideoRequest(ctx: Context, folderName: String, e: Entry): HttpRequest? = try {
    OpenFolders.get(ctx, folderName).contentRequest(e.`object`, e.revision)
} catch (_: Throwable) {
    // Any failure, whether opening the folder or building the request, becomes null.
    null
}
