package storage.cairn.android

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import java.util.TimeZone
import org.json.JSONObject
import uniffi.cairn_mobile.AssetResource
import uniffi.cairn_mobile.Store
import uniffi.cairn_mobile.Upload
import uniffi.cairn_mobile.UploadState

/**
 * Photos and videos in the phone's media library, read through MediaStore.
 *
 * Per volume, how far the library was read is kept in the store, so that each run only reads
 * what changed since.
 */
object MediaLibrary {

    private const val TAG = "Cairn"

    /** Per-volume "up to here read", as JSON text. */
    private const val STATE_KEY = "media.volumes"

    /** Set by [restart]: read the library again from the start. */
    private const val RESTART_KEY = "media.restart"

    /** MediaStore media types of images and videos. */
    const val KIND_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
    const val KIND_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

    /**
     * The most rows one backlog query takes. The next query starts after the highest ID read,
     * until caught up.
     */
    private const val BATCH = 500

    /** Columns every library query reads. */
    private val projection = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.RELATIVE_PATH,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.MediaColumns.DATE_TAKEN,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.GENERATION_MODIFIED,
    )

    /**
     * How far a volume was read: the [version] it was read in, the generation [first] seen,
     * up to which [cursor] (an ID) the backlog is read (-1 once caught up), and the
     * [generation] after which changes are read.
     */
    private data class Volume(val version: String, val first: Long, val generation: Long, val cursor: Long)

    /** The permissions to read the media library, depending on the API. */
    val permissions: Array<String>
        get() = buildList {
            // The location is needed so that an image keeps its coordinates when read.
            if (Build.VERSION.SDK_INT >= 33) {
                add(Manifest.permission.READ_MEDIA_IMAGES)
                add(Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            add(Manifest.permission.ACCESS_MEDIA_LOCATION)
        }.toTypedArray()

    /** All permissions granted? */
    fun authorized(context: Context): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** The library is read again from the start on the next [queueNew]. */
    fun restart(store: Store) = store.setText(RESTART_KEY, "1")

    /**
     * Finds media that came into the library since the last reading and plans uploads for them.
     * True when a volume has more left than [BATCH] fit, and it needs to be read again.
     */
    fun queueNew(context: Context, store: Store): Boolean {
        // Asked for by [restart]: forget how far each volume was read.
        if (store.getText(RESTART_KEY) != null) {
            // The saved state is cleared before the restart flag, so a run that stops between the
            // two lines still finds the flag and clears the state again.
            store.setText(STATE_KEY, null)
            store.setText(RESTART_KEY, null)
        }
        val backup = Backup.load(store)
        // Returns before anything is read, so the saved state stays as it was until backup is on
        // and every permission is granted.
        if (!backup.enabled || !authorized(context)) return false
        val state = loadState(store)

        var backlog = false
        for (volume in MediaStore.getExternalVolumeNames(context)) {
            val version = MediaStore.getVersion(context, volume)
            var chase = state[volume]
            // A new volume version resets its generations: read such a volume from the start.
            if (chase == null || chase.version != version) {
                // The backlog covers every ID up to now, and the change query covers generations
                // after now. A row added while the backlog is being read can show up in both.
                val now = MediaStore.getGeneration(context, volume)
                chase = Volume(version, now, now, 0)
                state[volume] = chase
                // Saved at once, so the generation first seen is kept even if the query below
                // throws.
                saveState(store, state)
            }
            val base = MediaStore.Files.getContentUri(volume)
            // First the backlog, by ID, regardless of generations.
            if (chase.cursor >= 0) {
                // The ID is the highest one among all rows returned, including those [wants]
                // rejected, so rejected rows are not read again.
                val (batch, _, id, read) = query(
                    context.contentResolver, base, volume,
                    selection = mutableListOf<String>().apply {
                        add("${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${KIND_IMAGE}, ${KIND_VIDEO})")
                        // Only after the last ID read.
                        add("${MediaStore.MediaColumns._ID} > ?")
                        // Without [Backup.everything], only what was taken since the chosen date.
                        if (!backup.everything) {
                            // Media without a date taken fall back to the modification date.
                            add("COALESCE(NULLIF(${MediaStore.MediaColumns.DATE_TAKEN}, 0), " +
                                "${MediaStore.MediaColumns.DATE_MODIFIED} * 1000) >= CAST(? AS INTEGER)")
                        }
                    },
                    args = mutableListOf<String>().apply {
                        add(chase.cursor.toString())
                        if (!backup.everything) add((backup.since * 1000).toString())
                    },
                    sortBy = "${MediaStore.MediaColumns._ID} ASC",  // in order, so nothing gets lost with the cap
                    limit = BATCH,
                    wants = backup::wants,
                )
                Log.i(TAG, "$volume: $read there before, after ID ${chase.cursor}, ${batch.size} of them chosen")
                if (batch.isNotEmpty()) {
                    store.plan(backup.destination, batch)
                }
                // When the query hit the limit there is probably more behind it: note how far was read.
                // Under the limit everything there was is in hand, and it switches to the changes.
                chase = if (read >= BATCH) {
                    backlog = true
                    chase.copy(cursor = id)
                } else {
                    chase.copy(cursor = -1)
                }
                state[volume] = chase
                saveState(store, state)
                // The generation is not advanced while the backlog runs, so changes made meanwhile
                // are still read once it is caught up.
                if (chase.cursor >= 0) continue  // not caught up yet: the rest of this volume comes next run.
            }
            // Media changed since the last run: new ones, renamed, moved.
            val (arrivals, latest) = query(
                context.contentResolver, base, volume,
                selection = mutableListOf<String>().apply {
                    add("${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${KIND_IMAGE}, ${KIND_VIDEO})")
                    add("${MediaStore.MediaColumns.GENERATION_MODIFIED} > ?")
                    // Anything added since the volume was first seen counts, whatever its date.
                    if (!backup.everything) {
                        // The parentheses matter because the fragments are joined with AND. For
                        // example, with first 100, a row added at generation 120 with a photo date
                        // before [Backup.since] is still taken.
                        add(
                            "(${MediaStore.MediaColumns.GENERATION_ADDED} > ? OR " +
                                "COALESCE(NULLIF(${MediaStore.MediaColumns.DATE_TAKEN}, 0), " +
                                "${MediaStore.MediaColumns.DATE_MODIFIED} * 1000) >= CAST(? AS INTEGER))",
                        )
                    }
                },
                args = mutableListOf<String>().apply {
                    // The order must match the placeholders above: generation, then first, then
                    // the date in milliseconds.
                    add(chase.generation.toString())
                    if (!backup.everything) {
                        add(chase.first.toString())
                        add((backup.since * 1000).toString())
                    }
                },
                sortBy = "${MediaStore.MediaColumns.GENERATION_MODIFIED} ASC",
                wants = backup::wants,
            )

            if (arrivals.isNotEmpty()) Log.i(TAG, "$volume: ${arrivals.size} changed after generation ${chase.generation}")
            // Planned in slices of [BATCH].
            for (slice in arrivals.chunked(BATCH)) store.plan(backup.destination, slice)
            // Remember the newest generation seen.
            if (latest > chase.generation) {
                state[volume] = chase.copy(generation = latest)
                saveState(store, state)
            }
        }
        return backlog
    }

    /**
     * Forgets waiting uploads whose folder the backup no longer wants.
     * Uploads whose folder could not be read stay.
     * Returns how many were forgotten.
     */
    fun forgetUnwanted(context: Context, store: Store, backup: Backup): Int {
        // UInt.MAX_VALUE as the limit takes every pending and failed upload.
        val waiting = (store.pending(UInt.MAX_VALUE) + store.failed(UInt.MAX_VALUE))
            .filter { it.state != UploadState.SENT && it.state != UploadState.DONE && !Added.isAdded(it) }
        var forgot = 0
        for ((volume, uploads) in waiting.groupBy { it.asset.substringBefore(':') }) {
            // Slices of BATCH keep each IN (...) list at no more than 500 placeholders.
            for (batch in uploads.chunked(BATCH)) {
                // Assets without a numeric ID after ':' are left out of the query, and the loop
                // below keeps them.
                val ids = batch.mapNotNull { it.asset.substringAfter(':').toLongOrNull() }
                val folders = LinkedHashMap<Long, String>()
                // A volume that cannot be read must not make the clean-up fail:
                // what was not read counts as wanted, and stays.
                try {
                    context.contentResolver.query(
                        MediaStore.Files.getContentUri(volume),
                        arrayOf(
                            MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.RELATIVE_PATH,
                        ),
                        "${MediaStore.MediaColumns._ID} IN (${ids.joinToString(",") { "?" }})",
                        ids.map { it.toString() }.toTypedArray(),
                        null,
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            // A null folder becomes "", and [Backup.wants] decides on "".
                            folders[cursor.getLong(0)] = cursor.getString(1) ?: ""
                        }
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "$volume: folders of what waits not read: $e")
                }
                for (wait in batch) {
                    // An ID missing from the result, because it was deleted or the query failed,
                    // has no folder. Its upload stays.
                    val folder = wait.asset.substringAfter(':').toLongOrNull()?.let { folders[it] } ?: continue
                    if (backup.wants(folder)) continue
                    if (store.forget(wait.id)) forgot++
                }
            }
        }
        if (forgot > 0) Log.i(TAG, "$forgot waiting from folders no longer chosen, forgotten")
        return forgot
    }

    /** The content URI of [wait]'s asset, or null when its id or kind is not one of this library's. */
    fun uri(wait: Upload): Uri? {
        // With limit 2 everything after the first ':' is the ID. For example,
        // "external_primary:42" of kind 1 gives the images URI of that volume ending in /42.
        val parts = wait.asset.split(':', limit = 2)
        if (parts.size != 2) return null
        val volume = parts[0]
        val id = parts[1].toLongOrNull() ?: return null
        // The kinds match MediaStore's MEDIA_TYPE values, as stored in [AssetResource] by [query].
        val table = when (wait.kind) {
            KIND_VIDEO -> MediaStore.Video.Media.getContentUri(volume)
            KIND_IMAGE -> MediaStore.Images.Media.getContentUri(volume)
            else -> return null
        }
        return ContentUris.withAppendedId(table, id)
    }

    /**
     * The folders holding photos and videos on every volume, with how many each holds,
     * sorted ignoring case.
     */
    fun folders(context: Context): List<MediaFolder> {
        if (!authorized(context)) return emptyList()
        // Keys compare ignoring case, so "DCIM/" and "dcim/" are counted together under the
        // spelling seen first.
        val counts = sortedMapOf<String, Int>(String.CASE_INSENSITIVE_ORDER)
        for (volume in MediaStore.getExternalVolumeNames(context)) {
            context.contentResolver.query(
                MediaStore.Files.getContentUri(volume),
                arrayOf(MediaStore.MediaColumns.RELATIVE_PATH),
                "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${KIND_IMAGE}, ${KIND_VIDEO})",
                null, null,
            )?.use { while (it.moveToNext()) it.getString(0)?.let { p -> counts[p] = (counts[p] ?: 0) + 1 } }
        }
        return counts.map { MediaFolder(it.key, it.value) }
    }

    /** The relative path of [uri], or null when it is not found. */
    fun folderOf(context: Context, uri: Uri): String? =
        context.contentResolver
            .query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) ?: "" else null }

    /** What one query read: the assets chosen, and how far it got. */
    private data class Found(
        val assets: MutableList<AssetResource>,
        /** Newest generation seen during reading. */
        val newest: Long,
        /** Highest ID seen during reading: the next reading continues behind that. */
        val topped: Long,
        /** How many rows the query returned: at the limit, more is behind it. */
        val read: Int,
    )

    /**
     * Reads [base] with the given selection and returns the assets in folders [wants] accepts,
     * with the highest generation and ID seen. Errors are not caught here.
     */
    private fun query(
        resolver: ContentResolver,
        base: Uri,
        volume: String,
        selection: List<String>,
        args: List<String>,
        sortBy: String,
        limit: Int = 0,
        wants: (folder: String) -> Boolean,
    ): Found {
        // Values go in as bound arguments, not into the SQL text.
        val queryArgs = Bundle().apply {
            // Each fragment must stand alone, because they are joined with AND.
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection.joinToString(" AND "))
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args.toTypedArray())
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortBy)
            // A limit of 0 means no limit is asked for.
            if (limit > 0) putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
        }
        val found = mutableListOf<AssetResource>()
        /**
         * Both stay 0 when no row comes back.
         */
        var latest = 0L
        var topped = 0L
        // Rows the query returned, chosen or not.
        var read = 0
        resolver.query(base, projection, queryArgs, null)?.use { cursor ->
            val id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val kind = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val taken = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
            val modified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            val added = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val generation = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.GENERATION_MODIFIED)
            val path = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
            while (cursor.moveToNext()) {
                read++
                val dbId = cursor.getLong(id)
                // Both are updated before [wants] filters, so a rejected row still moves the
                // cursor and the generation forward.
                topped = maxOf(topped, dbId)
                latest = maxOf(latest, cursor.getLong(generation))
                if (!wants(cursor.getString(path) ?: "")) continue
                // Date taken first, then the modification date, then the date added;
                // the last two are in seconds.
                val millis = when {
                    // DATE_TAKEN is already in milliseconds. For example, -1500 ms becomes -2
                    // seconds plus 500_000_000 nanoseconds below, not -1 second.
                    !cursor.isNull(taken) && cursor.getLong(taken) > 0 -> cursor.getLong(taken)
                    !cursor.isNull(modified) && cursor.getLong(modified) > 0 ->
                        cursor.getLong(modified) * 1000
                    else -> cursor.getLong(added) * 1000
                }
                // Split floored, so that dates before 1970 come out right.
                found += AssetResource(
                    "$volume:$dbId",   // volume and id, so that [uri] finds the asset again
                    cursor.getInt(kind),
                    0u,
                    cursor.getString(name) ?: "photo",
                    Math.floorDiv(millis, 1000L),
                    (Math.floorMod(millis, 1000L) * 1_000_000).toUInt(),
                    // Offset of the local time zone at that moment, in seconds.
                    TimeZone.getDefault().getOffset(millis) / 1000,
                )
            }
        }
        return Found(found, latest, topped, read)
    }

    private fun loadState(store: Store): MutableMap<String, Volume> {
        val out = mutableMapOf<String, Volume>()
        // A state that cannot be read only costs reading the library again.
        runCatching {
            // This return leaves loadState itself, since runCatching is inline. No saved text
            // gives an empty map.
            val text = store.getText(STATE_KEY) ?: return out
            val json = JSONObject(text)
            // If an entry fails partway, the volumes read before it are kept. The rest are read
            // again from the start.
            for (volume in json.keys()) {
                val entry = json.getJSONObject(volume)
                out[volume] = Volume(
                    entry.getString("version"),
                    entry.getLong("first"),
                    entry.getLong("generation"),
                    entry.getLong("cursor"),
                )
            }
        }
        return out
    }

    /**
     * The whole map is written each time, so volumes no longer listed by MediaStore stay in the
     * saved state.
     */
    private fun saveState(store: Store, state: Map<String, Volume>) {
        val json = JSONObject()
        for ((volume, mark) in state) {
            json.put(
                volume,
                JSONObject()
                    .put("version", mark.version)
                    .put("first", mark.first)
                    .put("generation", mark.generation)
                    .put("cursor", mark.cursor),
            )
        }
        store.setText(STATE_KEY, json.toString())
    }
}
