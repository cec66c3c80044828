/*
 * Exposes Cairn folders to Files apps through the Storage Access Framework, with one root for each
 * folder that FilesFolders lists, but only while an account is saved. Document ids join a
 * URI-encoded folder name and an item identifier at the first slash. Lookups and listings go
 * through OpenFolders views, and items met in listings are kept in a shared map so that later
 * queries, thumbnails and opens can reuse them. A document created from a Files app gets an
 * "added:" identifier backed by a local file from Added, and once its upload job is done, sent()
 * and added() lead that id to the server's object. Existing server items open read-only from
 * Cache, and only new documents and new folders can be made.
 */
package storage.cairn.android

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import kotlinx.coroutines.runBlocking
import uniffi.cairn_mobile.CairnException
import uniffi.cairn_mobile.Entry
import uniffi.cairn_mobile.EntryKind
import uniffi.cairn_mobile.FpItem
import uniffi.cairn_mobile.SkippedEntry
import uniffi.cairn_mobile.UploadState
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

/**
 * Offers Cairn folders to Files apps, one root per folder.
 */
class Documents : DocumentsProvider() {
    /**
     * Reads the provider's context on each use; the !! throws if this runs before the provider is
     * attached.
     */
    private val ctx: Context get() = context!!
    /**
     * Set in onCreate, so every write close callback from openDocument depends on onCreate having
     * run first.
     */
    private lateinit var writes: Handler

    override fun onCreate(): Boolean {
        Native.ensure(ctx)
        // Close callbacks of written documents run on their own thread.
        writes = Handler(HandlerThread("cairn-documents").also { it.start() }.looper)
        return true
    }

    /**
     * Looked up again on each access rather than held in a field.
     */
    private val store get() = Cairn.store(ctx)
    private fun folder(name: String) = OpenFolders.get(ctx, name)

    /** Whether this folder is offered for writing. */
    private fun writable(folderId: String): Boolean {
        // A folder missing from the saved list gives null info, and null counts as not writable;
        // only "write" and "manage" access pass.
        val info = Folders.load(store).find { it.folder == folderId }
        return info?.access == "write" || info?.access == "manage"
    }

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: ROOT_COLUMNS)
        val store = Cairn.store(ctx)
        // With no saved account the cursor stays empty, so Files apps show no Cairn roots.
        if (Account.load(store) != null) {
            val names = Folders.load(store)
            for (id in FilesFolders.load(store)) {
                val info = names.find { it.folder == id }
                // A folder with "read" access gets only FLAG_SUPPORTS_IS_CHILD, while a "write"
                // folder also gets FLAG_SUPPORTS_CREATE.
                val flags = (if (writable(id))
                        DocumentsContract.Root.FLAG_SUPPORTS_CREATE else 0) or
                    DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD
                // The root's document id is the folder id with the identifier "root", so folder "a
                // b" gives "a%20b/root", and split() and pathOf() treat "root" specially.
                cursor.newRow()
                    .add("root_id", id)
                    .add("document_id", docId(id, "root"))
                    .add("title", "Cairn")
                    .add("summary", info?.name ?: id)
                    .add("flags", flags)
                    .add("icon", R.mipmap.ic_launcher)
            }
        }
        // Ties the cursor to the roots URI so that rootsChanged() makes Files apps query again.
        cursor.setNotificationUri(
            ctx.contentResolver, DocumentsContract.buildRootsUri(AUTHORITY),
        )
        return cursor
    }

    private fun mime(name: String, dir: Boolean): String {
        if (dir) return DocumentsContract.Document.MIME_TYPE_DIR
        // "Photo.JPG" gives "jpg"; a name with no dot gives "", which has no mapping and falls
        // back to application/octet-stream.
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /** A row a Files app can act on. Images and videos offer thumbnails. */
    private fun row(
        c: MatrixCursor, folder: String, e: FpItem, id: String = docId(folder, e.identifier),
    ) {
        val mime = mime(e.filename, e.isDir)
        var flags = 0
        // Only a writable folder takes new documents.
        if (e.isDir && e.writable) flags = flags or DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
        // Thumbnails are offered only for files whose type starts with image/ or video/, and these
        // are the files that openDocumentThumbnail is asked for.
        if (!e.isDir && (mime.startsWith("image/") || mime.startsWith("video/"))) {
            flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL
        }
        // Folders get a null size. The time is in milliseconds, so 12 s and 345_678_901 ns give
        // 12_000 + 345 = 12_345.
        c.newRow()
            .add("document_id", id)
            .add("_display_name", e.filename)
            .add("mime_type", mime)
            .add("_size", if (e.isDir) null else e.size.toLong())
            .add("last_modified", e.mtimeSec * 1000 + e.mtimeNsec.toLong() / 1_000_000)
            .add("flags", flags)
    }

    private fun item(folder: String, identifier: String): FpItem? {
        val key = docId(folder, identifier)
        // Answers from the shared map first; an entry stays until forget(), so it may be older
        // than the server.
        seen[key]?.let { return it }
        // Only found items are cached, so a missing item costs a server call on every lookup.
        return folder(folder).fpItem(identifier)?.also { seen[key] = it }
    }

    /**
     * The server's object for a document created here once its upload is done, so that the
     * "added:" id the Files app already holds reaches the server's item; any other id as it is.
     */
    private fun sent(identifier: String): String {
        if (!identifier.startsWith("added:")) return identifier
        // The upload job is found through the asset of the token after "added:".
        val job = store.byResource(Added.asset(identifier.removePrefix("added:")), 0, 0u)
        // Both a DONE state and a non-null doneObject are needed; a pending or failed upload keeps
        // the "added:" id.
        return job?.doneObject?.takeIf { job.state == UploadState.DONE } ?: identifier
    }

    /** Metadata for one document. */
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DOC_COLUMNS)
        // An id with no slash makes split() throw FileNotFoundException.
        val (folder, identifier) = split(documentId)
        try {
            // A document created here that the server may not have yet.
            if (identifier.startsWith("added:")) {
                added(cursor, folder, identifier, documentId)
                return cursor
            }
            val item = item(folder, identifier) ?: throw FileNotFoundException("$documentId is gone")
            row(cursor, folder, item, documentId)
        } catch (e: CairnException) {
            // Library errors become FileNotFoundException, the exception this method declares for
            // an unknown document.
            throw FileNotFoundException(describe(e))
        }
        return cursor
    }

    /** A row for a document created here: the server's item once its upload
     *  is done, the local file until then. */
    private fun added(c: MatrixCursor, folder: String, identifier: String, documentId: String) {
        val token = identifier.removePrefix("added:")
        val job = store.byResource(Added.asset(token), 0, 0u)
        val doneObject = job?.doneObject
        // After the upload, the row shows the server item but keeps the "added:" document id the
        // Files app holds; if the item cannot be found, the local file row is used instead.
        if (job?.state == UploadState.DONE && doneObject != null) {
            item(folder, doneObject)?.let { row(c, folder, it, documentId); return }
        }
        val file = Added.file(ctx, token)
        // Name order is the job's name, then the job's originalName when a job exists, then the
        // name Added stored for the token, then the local file's name.
        val name = job?.name ?: (if (job != null) job.originalName else Added.name(token) ?: file.name)
        c.newRow()
            .add("document_id", documentId)
            .add("_display_name", name)
            .add("mime_type", mime(name, false))
            .add("_size", file.length())
            .add("last_modified", file.lastModified())
            .add("flags", 0)
            .add("summary", job?.let { it.error?.let { e -> "Not sent: $e" } } ?: "Waiting to be sent")
    }

    override fun queryChildDocuments(
        parentDocumentId: String, projection: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val (folder, identifier) = split(parentDocumentId)
        val cursor = MatrixCursor(projection ?: DOC_COLUMNS)
        try {
            // The parent's identifier is "root" for a root document or an item identifier for a
            // subfolder.
            val page = folder(folder).fpList(identifier)
            for (e in page.items) {
                // Caching each listed item lets a following queryDocument or openDocument skip a
                // server call.
                seen[docId(folder, e.identifier)] = e
                row(cursor, folder, e)
            }
            // Record what the listing left out.
            if (page.skipped.isNotEmpty()) {
                // Each skipped entry is stored with its folder so the store keeps a record of what
                // Files apps could not see.
                store.noteSkipped(page.skipped.map {
                    SkippedEntry(folder, it.`object`, it.display, it.reason)
                })
            }
        } catch (e: Exception) {
            // The reason rides in the cursor extras.
            cursor.setExtras(Bundle().apply { putString("error", describe(e)) })
        }
        cursor.setNotificationUri(
            ctx.contentResolver, DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId),
        )
        return cursor
    }

    override fun openDocumentThumbnail(
        documentId: String, sizeHint: Point?, signal: CancellationSignal?,
    ): AssetFileDescriptor {
        val (folder, identifier) = split(documentId)
        // sent() lets a document created here use the server item's thumbnail once its upload is
        // done.
        val item = item(folder, sent(identifier)) ?: throw FileNotFoundException("$documentId is gone")
        val revision = revision(item)
        // An Entry built from the item for the thumbnail cache.
        val entry = Entry(
            item.identifier, revision, EntryKind.FILE,
            item.filename.toByteArray(Charsets.UTF_8), item.filename,
            true, item.size, item.mtimeSec, item.mtimeNsec,
            item.mode, null,
        )
        // Blocks the calling binder thread until the thumbnail is ready; a null result means there
        // is none.
        val file = runBlocking { Thumbnails.file(ctx, folder, entry) }
            ?: throw FileNotFoundException("no thumbnail")
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
            0, file.length(),
        )
    }

    /**
     * Each byte becomes two lowercase hex digits, so the bytes 10 and 255 give "0aff"; the string
     * keys thumbnails and cached files to one content version.
     */
    private fun revision(item: FpItem): String =
        item.contentVersion.joinToString("") { "%02x".format(it) }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val (parent, parentId) = split(parentDocumentId)
        val (folder, added) = split(documentId)
        // A finished upload is checked under its server id, so it can be found under a subfolder.
        val id = sent(added)
        // Documents from another folder are never children, whatever their path.
        if (parent != folder) return false
        // Every document in the folder, pending "added:" ones included, is a child of its root.
        if (parentId == "root") return true
        // Documents created here have no server path.
        if (id.startsWith("added:")) return false
        // The item's path lists the folders above it.
        return runCatching {
            folder(folder).item(id)?.path?.any { it.`object` == parentId }
        }.getOrNull() ?: false
    }

    /** Documents created here can be written once; everything else opens
     *  read-only from the cache. */
    override fun openDocument(
        documentId: String, mode: String, signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        val (folder, added) = split(documentId)
        // A document created here whose upload is done opens as the server item, read-only through
        // the cache.
        val identifier = sent(added)
        if (identifier.startsWith("added:")) {
            val token = identifier.removePrefix("added:")
            val file = Added.file(ctx, token)
            // A pending document can always be read back from its local file.
            if (mode == "r") {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
            // Added.name returning null means the one write was already made, so a second write is
            // refused.
            Added.name(token) ?: throw UnsupportedOperationException("it was written already")
            // The close callback runs on the writes thread: a clean close marks the token written,
            // and an error abandons it.
            return ParcelFileDescriptor.open(
                file, ParcelFileDescriptor.parseMode(mode), writes,
            ) { error ->
                if (error == null) Added.written(ctx, token) else Added.abandoned(ctx, token)
            }
        }
        // Any mode other than exactly "r", such as "w" or "rw", is refused for server items.
        if (mode != "r") {
            // Only documents created here can be written.
            throw UnsupportedOperationException(
                "Cairn's folder does not change what is on the server yet: " +
                    "use the Cairn app or a computer",
            )
        }
        return try {
            val item = item(folder, identifier) ?: throw FileNotFoundException("$documentId is gone")
            if (item.isDir) throw FileNotFoundException("$documentId is a folder")
            // The lambda lets Cache stop a download once the Files app cancels.
            val file = Cache.file(
                ctx, folder(folder), item.identifier, revision(item), item.filename, item.size,
                { signal?.isCanceled == true },
            )
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: CairnException) {
            throw FileNotFoundException(describe(e))
        }
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        // The parent's identifier is the directory the new document goes into.
        val (folder, dir) = split(parentDocumentId)
        // A name cannot hold a slash.
        val name = displayName.replace('/', '_').ifEmpty { "untitled" }
        return try {
            if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) {
                // A taken name gets a numbered one, up to 100 tries.
                var candidate = name
                var n = 1
                while (true) {
                    try {
                        // Each try passes the same parent directory with the next candidate name.
                        val e = folder(folder).mkdir(dir, candidate)
                        // Files apps showing the parent are told to list it again.
                        notifyChildren(parentDocumentId)
                        return docId(folder, e.`object`)
                    } catch (e: CairnException.Refused) {
                        // Only a 409 status picks another name. The first retry is "$name (2)",
                        // and once n reaches 100 the refusal is rethrown.
                        if (e.status.toInt() == 409 && n < 100) {
                            candidate = "$name (${++n})"
                        } else {
                            throw e
                        }
                    }
                }
            }
            // Add an extension from the type when the name has none.
            var keep = name
            // "notes" with text/plain becomes "notes.txt"; any name holding a dot is kept as
            // given, even if its extension differs from the type.
            if ('.' !in name) {
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.let { keep = "$name.$it" }
            }
            // The new document exists only locally until it is uploaded, and its id carries the
            // token Added returns.
            val token = Added.create(
                ctx, folder, pathOf(folder, dir), keep, parentDocumentId,
            )
            docId(folder, "added:$token")
        } catch (e: CairnException) {
            // Library errors surface as IllegalStateException.
            throw IllegalStateException(describe(e))
        }
    }

    /** The folder's path below the folder root, by display names. */
    private fun pathOf(folder: String, dir: String): String {
        if (dir == "root") return ""
        val view = folder(folder)
        // The root's object is dropped from the path, so entries root, Photos and Trips give
        // "Photos/Trips".
        val root = view.list("root").dir.`object`
        return view.list(dir).path
            .filter { it.`object` != root }
            .joinToString("/") { it.display }
    }

    private fun notifyChildren(parentDocumentId: String) {
        ctx.contentResolver.notifyChange(
            DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId), null,
        )
    }

    companion object {
        /**
         * Used for every roots and child-documents URI this provider builds.
         */
        const val AUTHORITY = "storage.cairn.android.documents"

        private val ROOT_COLUMNS = arrayOf(
            "root_id", "document_id", "title", "summary", "flags", "icon",
        )
        private val DOC_COLUMNS = arrayOf(
            "document_id", "_display_name", "mime_type", "_size", "last_modified", "flags", "summary",
        )

        /** Items met in listings, by document id. */
        private val seen = ConcurrentHashMap<String, FpItem>()

        /**
         * Only the folder is encoded, so the first raw slash ends it: docId("a/b", "x/y") gives
         * "a%2Fb/x/y", and split() returns ("a/b", "x/y").
         */
        fun docId(folder: String, identifier: String) =
            "${Uri.encode(folder)}/$identifier"

        fun split(docId: String): Pair<String, String> {
            val i = docId.indexOf('/')
            if (i < 0) throw FileNotFoundException("no document $docId")
            return Uri.decode(docId.substring(0, i)) to docId.substring(i + 1)
        }

        /** Tells Files apps that the list of roots changed. */
        fun rootsChanged(context: Context) {
            // Wakes the cursors that queryRoots tied to the roots URI.
            context.contentResolver.notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null)
        }

        /** Drops the remembered items. */
        fun forget() {
            // Later lookups fetch items from the folder views again.
            seen.clear()
        }
    }
}
