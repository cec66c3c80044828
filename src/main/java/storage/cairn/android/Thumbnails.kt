/*
 * Makes small JPEG previews of entries and keeps them under the app cache, one file per folder and
 * revision. file returns a cached copy at once. Otherwise it fetches the entry through
 * OpenFolders, takes a frame for videos or a subsampled decode for other media, shrinks it and
 * saves it. image decodes the saved file, and any failure along the way gives null.
 */
package storage.cairn.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.cairn_mobile.Entry

/** Small JPEG pictures of media entries, made once per revision and kept in the cache. */
object Thumbnails {
    private const val SIDE = 256

    fun dir(context: Context): File = File(context.cacheDir, "thumbnails")

    fun clear(context: Context) {
        dir(context).deleteRecursively()
    }

    /** The thumbnail of [e], made from the bytes its content request fetches; null when it can't be made. */
    suspend fun file(context: Context, folder: String, e: Entry): File? = withContext(Dispatchers.IO) {
        // Slashes become underscores, so folder a/b is the single directory a_b; a new revision
        // gets a new file.
        val out = File(File(dir(context), folder.replace('/', '_')), "${e.revision}.jpg")
        if (out.exists()) return@withContext out
        runCatching {
            val request = OpenFolders.get(context, folder).contentRequest(e.`object`, e.revision)
            val picture = if (Media.isVideo(e)) {
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(request.url, request.headers.associate { it.name to it.value })
                        getFrameAtTime()
                    } finally {
                        release()
                    }
                }
            } else {
                val bytes = request.open().run { try { inputStream.use { it.readBytes() } } finally { disconnect() } }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Doubles sample until the next halving would drop below SIDE: 4000x3000 stops at
                // sample 8, about 500x375.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SIDE) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return@runCatching null
            // The scale never exceeds 1, so small pictures are not enlarged; 500x375 gives 0.512
            // and then 256x192.
            val scale = minOf(1f, SIDE.toFloat() / maxOf(picture.width, picture.height))
            val small = Bitmap.createScaledBitmap(
                picture, maxOf(1, (picture.width * scale).toInt()), maxOf(1, (picture.height * scale).toInt()), true,
            )
            out.parentFile?.mkdirs()
            // The file is written under .part and then renamed, so out.exists() never finds a
            // half-written file.
            val part = File(out.path + ".part")
            part.outputStream().use { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            part.renameTo(out)
            out
        }.getOrNull()
    }

    /** The decoded thumbnail of [e], or null. */
    suspend fun image(context: Context, folder: String, e: Entry): Bitmap? =
        file(context, folder, e)?.let { f -> withContext(Dispatchers.IO) { BitmapFactory.decodeFile(f.path) } }
}
