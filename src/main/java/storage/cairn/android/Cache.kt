package storage.cairn.android

import android.content.Context
import android.text.format.Formatter
import java.io.File
import uniffi.cairn_mobile.Folder

/**
 * Data cairn keeps on the phone that it can fetch again: decrypted files
 * downloaded for opening, and thumbnails.
 */
internal object Cache {
    private fun open(context: Context): File = File(context.cacheDir, "open")

    /**
     * The decrypted copy of [obj] at [revision], downloaded on first use.
     * Each copy lives under its own revision, so an existing one is reused as is.
     */
    fun file(
        context: Context,
        folder: Folder,
        obj: String,
        revision: String,
        name: String,
        size: ULong,
        cancelled: () -> Boolean = { false },
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): File {
        // Each revision gets its own directory, so a changed file never collides with an older
        // copy.
        val dir = File(open(context), revision)
        // Slashes are replaced so the name cannot create subdirectories: "a/b.jpg" becomes
        // "a_b.jpg".
        val out = File(dir, name.replace('/', '_'))
        if (out.exists()) return out
        dir.mkdirs()
        // Cancellation and progress reach the download through Watch.
        folder.download(obj, revision, out.path, size, Watch(cancelled, progress))
        return out
    }

    /** A byte count as a person reads it. */
    fun format(bytes: Long): String = Formatter.formatShortFileSize(Model.app, bytes)

    /** How much cairn currently keeps on the phone, in bytes. */
    fun size(context: Context): Long =
        listOf(open(context), Thumbnails.dir(context))
            .sumOf { dir -> dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } }

    /**
     * Clears the same two places that size counts.
     */
    fun clear(context: Context) {
        open(context).deleteRecursively()
        Thumbnails.clear(context)
    }
}
