/* Stand-in for the phone's media library (MediaStore) under Robolectric, which has none: NOT the
 * real media provider, only what the app's photo backup reads of it, for the tests. */
package storage.cairn.android.stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * A plain stand-in for the phone's media library under Robolectric, which has no media provider.
 *
 * [install] makes [MediaStore.getExternalVolumeNames] list the given volumes (through
 * ShadowStorageManager) and registers this provider for the "media" authority. It then answers:
 *  - [MediaStore.getVersion] and [MediaStore.getGeneration], which reach [call];
 *  - queries on content://media/<volume>/file, .../images/media[/<id>] and .../video/media[/<id>],
 *    given as a Bundle (QUERY_ARG_SQL_SELECTION, _SELECTION_ARGS, _SORT_ORDER, QUERY_ARG_LIMIT)
 *    or as plain arguments; the SQL goes as it is to an in-memory SQLite table;
 *  - openInputStream / openFileDescriptor of a row, also through [MediaStore.setRequireOriginal].
 *
 * Rows come in through [add] or ContentResolver.insert; each insert or update takes the volume's
 * next generation, as the media provider does.
 */
class FakeMediaStore : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    /** What [MediaStore.getVersion] answers for every volume; change it to mimic a reset volume. */
    var version = "fake-1"

    /** The last generation handed out, per volume: what [MediaStore.getGeneration] answers. */
    private val generations = mutableMapOf<String, Long>()

    /** Every URI [openFile] was asked for, as the provider received it. */
    val opened = mutableListOf<Uri>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)  // in memory
        // Only these columns exist here. A projection, selection or sort order naming any other
        // MediaStore column, such as SIZE or MIME_TYPE, fails with an SQLite error here, whereas
        // the media provider answers it.
        db.execSQL(
            """CREATE TABLE files (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                volume_name TEXT NOT NULL,
                relative_path TEXT,
                _display_name TEXT,
                media_type INTEGER NOT NULL DEFAULT 0,
                datetaken INTEGER,
                date_modified INTEGER,
                date_added INTEGER,
                generation_added INTEGER NOT NULL,
                generation_modified INTEGER NOT NULL,
                _data TEXT)""",
        )
        return true
    }

    /**
     * Adds a photo (or, with [mediaType] 3, a video) whose bytes are [bytes], kept in a real file.
     * Returns its Images (or Video) content URI.
     */
    fun add(
        relativePath: String,
        displayName: String,
        bytes: ByteArray = displayName.toByteArray(),
        mediaType: Int = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
        dateTaken: Long? = System.currentTimeMillis(),
        volume: String = MediaStore.VOLUME_EXTERNAL_PRIMARY,
    ): Uri {
        val file = File(context!!.getDir("fake-media", 0), "$volume/$relativePath$displayName")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        val seconds = System.currentTimeMillis() / 1000
        val id = ContentUris.parseId(
            insert(
                MediaStore.Files.getContentUri(volume),
                ContentValues().apply {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType)
                    put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken)
                    put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken?.div(1000) ?: seconds)
                    put(MediaStore.MediaColumns.DATE_ADDED, seconds)
                    put(MediaStore.MediaColumns.DATA, file.path)
                },
            ),
        )
        val table = if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            MediaStore.Video.Media.getContentUri(volume)
        } else {
            MediaStore.Images.Media.getContentUri(volume)
        }
        return ContentUris.withAppendedId(table, id)
    }

    /** MediaStore.getVersion and MediaStore.getGeneration: the volume comes in EXTRA_TEXT. */
    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val volume = extras?.getString(Intent.EXTRA_TEXT) ?: MediaStore.VOLUME_EXTERNAL_PRIMARY
        return when (method) {
            "get_version" -> Bundle().apply { putString(Intent.EXTRA_TEXT, version) }
            "get_generation" -> Bundle().apply { putLong(Intent.EXTRA_INDEX, generations[volume] ?: 0) }
            else -> super.call(method, arg, extras)
        }
    }

    /** The SQL conditions (with their arguments) that [uri] itself stands for. */
    private fun scope(uri: Uri): Pair<List<String>, List<String>> {
        val segments = uri.pathSegments
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        val volume = segments.getOrNull(0)
        if (volume != MediaStore.VOLUME_EXTERNAL) {  // "external" means every external volume
            where += "volume_name = ?"; args += volume.toString()
        }
        val rest = segments.drop(1)
        // Only file, images/media and video/media URIs are known here; the audio, downloads and
        // other collections the media provider serves throw IllegalArgumentException.
        val id = when {
            rest.firstOrNull() == "file" && rest.size <= 2 -> rest.getOrNull(1)
            rest.take(2) == listOf("images", "media") && rest.size <= 3 -> {
                where += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"; rest.getOrNull(2)
            }
            rest.take(2) == listOf("video", "media") && rest.size <= 3 -> {
                where += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"; rest.getOrNull(2)
            }
            else -> throw IllegalArgumentException("FakeMediaStore: unknown URI $uri")
        }
        if (id != null) {
            where += "_id = ?"; args += id
        }
        return where to args
    }

    /**
     * cancellationSignal is ignored in this stub; the whole query always runs.
     */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val q = queryArgs ?: Bundle.EMPTY
        val (where, args) = scope(uri)
        val selection = q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)
        val limit = when {
            q.containsKey(ContentResolver.QUERY_ARG_LIMIT) ->
                "${q.getInt(ContentResolver.QUERY_ARG_OFFSET, 0)}, ${q.getInt(ContentResolver.QUERY_ARG_LIMIT)}"
            else -> q.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)
        }
        return db.query(
            "files", projection,
            (where + listOfNotNull(selection?.let { "($it)" })).joinToString(" AND ").ifEmpty { null },
            (args + (q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS) ?: emptyArray())).toTypedArray(),
            null, null, q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit,
        )
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        query(
            uri, projection,
            Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
            },
            null,
        )

    /**
     * The row's file. With requireOriginal=1 (MediaStore.setRequireOriginal) and no
     * ACCESS_MEDIA_LOCATION, throws as a phone does.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        opened += uri
        if (MediaStore.getRequireOriginal(uri) &&
            context!!.checkCallingOrSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            throw UnsupportedOperationException("Caller must hold ACCESS_MEDIA_LOCATION permission to access original")
        }
        ContentUris.parseId(uri)  // only single items have bytes
        val path = query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException("FakeMediaStore: no item at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /** Inserts into content://media/<volume>/file (or images/video): the row gets a new generation. */
    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val volume = uri.pathSegments[0]
        val generation = (generations[volume] ?: 0) + 1
        generations[volume] = generation
        // A row inserted here without MEDIA_TYPE keeps 0, even through an images or video URI. The
        // media provider instead derives the media type from the file's MIME type.
        val row = ContentValues(values ?: ContentValues()).apply {
            put(MediaStore.MediaColumns.VOLUME_NAME, volume)
            put(MediaStore.MediaColumns.GENERATION_ADDED, generation)
            put(MediaStore.MediaColumns.GENERATION_MODIFIED, generation)
        }
        // The returned URI is always under files, even for an insert through images or video; the
        // media provider returns one under the same collection.
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri(volume), db.insertOrThrow("files", null, row))
    }

    /** Changes rows (a rename, a move): each gets the volume's next generation. */
    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val volume = uri.pathSegments[0]
        val generation = (generations[volume] ?: 0) + 1
        generations[volume] = generation
        val (where, args) = scope(uri)
        val row = ContentValues(values ?: ContentValues()).apply { put(MediaStore.MediaColumns.GENERATION_MODIFIED, generation) }
        return db.update(
            "files", row,
            (where + listOfNotNull(selection?.let { "($it)" })).joinToString(" AND "),
            (args + (selectionArgs ?: emptyArray())).toTypedArray(),
        )
    }

    /**
     * Only the row goes; the file behind it stays on disk, whereas the media provider deletes that
     * file as well.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = scope(uri)
        return db.delete(
            "files",
            (where + listOfNotNull(selection?.let { "($it)" })).joinToString(" AND "),
            (args + (selectionArgs ?: emptyArray())).toTypedArray(),
        )
    }

    /**
     * No type for any URI in this stub, whereas the media provider gives the item's MIME type or
     * the collection's directory type.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Mounts [volumes] (MediaStore volume names: "external_primary", or a lower-case
         * file-system UUID such as "1234-abcd" for a card) and registers a new FakeMediaStore
         * for the "media" authority. Call it once per test; Robolectric resets both afterwards.
         */
        fun install(vararg volumes: String = arrayOf(MediaStore.VOLUME_EXTERNAL_PRIMARY)): FakeMediaStore {
            val app = RuntimeEnvironment.getApplication()
            val storage = shadowOf(app.getSystemService(StorageManager::class.java))
            for (name in volumes) {
                val primary = name == MediaStore.VOLUME_EXTERNAL_PRIMARY
                val volume = StorageVolumeBuilder(name, File("/storage/$name"), name, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(primary)
                    .apply { if (!primary) setFsUuid(name) }
                    .build()
                storage.addStorageVolume(volume)
            }
            return Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        }
    }
}
