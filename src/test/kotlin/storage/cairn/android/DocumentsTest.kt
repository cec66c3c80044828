/*
 * Uses the ContentResolver, as a document browser would, to exercise the Documents provider:
 * roots, child listings, metadata, reads, thumbnails, name clashes, tree scoping and adding a new
 * file. rows() reads every column of a query as strings. add() creates a text document and can
 * write to it, and queued() waits for the send-added work that a written file queues. A second
 * test checks docId escaping and the refusals. A third checks that Added.sweep removes stale
 * copies only when nothing holds them.
 */
package storage.cairn.android

import android.content.ContentResolver
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.FileNotFoundException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: the Files app reaches the folders through the Documents provider. */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val resolver: ContentResolver = app.contentResolver
    private val wm = WorkManager.getInstance(app)

    private fun uri(id: String) = DocumentsContract.buildDocumentUri(Documents.AUTHORITY, id)

    /**
     * Every value is read with getString, so numbers and flags are compared as text.
     */
    private fun rows(uri: Uri): List<Map<String, String?>> = resolver.query(uri, null, null, null)!!.use { c ->
        List(c.count) { i -> c.moveToPosition(i); c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } }
    }

    private fun read(uri: Uri) = resolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }

    /**
     * createDocument returns the new document's URI; with bytes left null the document is never
     * written, which the sweep test relies on.
     */
    private fun add(parent: Uri, name: String, bytes: String? = null) =
        DocumentsContract.createDocument(resolver, parent, "text/plain", name)!!.also { added ->
            if (bytes != null) resolver.openOutputStream(added)!!.use { it.write(bytes.toByteArray()) }
        }

    /** The send-added work, once the written file's close callback has queued it. */
    private fun queued(): WorkInfo {
        var work: WorkInfo? = null
        // Polls until an unfinished send-added instance exists; until fails after ten seconds.
        until { work = wm.getWorkInfosForUniqueWork("send-added").get().firstOrNull { !it.state.isFinished }; work != null }
        return work!!
    }

    @Test
    fun filesAppBrowsesReadsAndAddsFiles() {
        Served().use { s ->
            val roots = DocumentsContract.buildRootsUri(Documents.AUTHORITY)
            // No roots are listed before sign-in.
            assertEquals(0, rows(roots).size)
            s.signIn()
            Model.showInFiles("photos", true)
            assertEquals(
                listOf("docs" to 0, "photos" to DocumentsContract.Root.FLAG_SUPPORTS_CREATE),
                rows(roots).map { it["root_id"] to (it["flags"]!!.toInt() and DocumentsContract.Root.FLAG_SUPPORTS_CREATE) },
            )
            // photos/root is the document id for the top of photos; entries inside it have ids
            // such as photos/pic.png.
            val children = rows(DocumentsContract.buildChildDocumentsUri(Documents.AUTHORITY, "photos/root"))
            assertEquals(
                listOf(
                    listOf("clip.mp4", "video/mp4", "64", "${Document.FLAG_SUPPORTS_THUMBNAIL}"),
                    listOf("notes.txt", "text/plain", "5", "0"),
                    listOf("pic.png", "image/png", "${Served.PNG.size}", "${Document.FLAG_SUPPORTS_THUMBNAIL}"),
                    listOf("trip", Document.MIME_TYPE_DIR, null, "${Document.FLAG_DIR_SUPPORTS_CREATE}"),
                ),
                children.map { listOf(it["_display_name"], it["mime_type"], it["_size"], it["flags"]) },
            )
            assertEquals("day.txt" to "7", rows(uri("photos/trip/day.txt")).single().let { it["_display_name"] to it["_size"] })
            assertEquals("day one", read(uri("photos/trip/day.txt")))
            val size = Bundle().apply { putParcelable(ContentResolver.EXTRA_SIZE, Point(64, 64)) }
            assertTrue(resolver.openTypedAssetFileDescriptor(uri("photos/pic.png"), "image/*", size)!!.use { it.length } > 0)
            // trip is taken, so creating it twice more yields trip (2) and then trip (3).
            for (n in listOf("trip (2)", "trip (3)")) {
                assertEquals(uri("photos/$n"), DocumentsContract.createDocument(resolver, uri("photos/root"), Document.MIME_TYPE_DIR, "trip"))
            }

            // A file added here: queued, sent, then the server's own.
            val added = add(uri("photos/trip"), "new", "fresh")
            // Writing the document and closing its stream is what queued the send-added work.
            val work = queued()
            // Until it is sent, the document's summary says it is waiting.
            assertEquals("Waiting to be sent", rows(added).single()["summary"])
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
            until { wm.getWorkInfoById(work.id).get()!!.state.isFinished }
            assertEquals("fresh", Files.readString(s.root.resolve("photos/trip/new.txt")))
            // The same URI now shows the server's file, named new.txt, with no summary.
            assertEquals(listOf("new.txt", null), rows(added).single().let { listOf(it["_display_name"], it["summary"]) })
            assertEquals("fresh", read(added))
            val tree = DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, "photos/trip")
            assertEquals(1, rows(DocumentsContract.buildDocumentUriUsingTree(tree, "photos/trip/day.txt")).size)
            // A tree rooted at photos/trip refuses a document outside it.
            assertThrows(SecurityException::class.java) { rows(DocumentsContract.buildDocumentUriUsingTree(tree, "photos/notes.txt")) }

            // Writing over an existing server file is refused.
            assertThrows(UnsupportedOperationException::class.java) { resolver.openOutputStream(uri("photos/notes.txt")) }
        }
    }

    @Test
    fun documentIdsAndRefusals() {
        // The slash inside the first part is percent-encoded, so split can cut at the first raw
        // slash.
        assertEquals("a%2Fb/x/y", Documents.docId("a/b", "x/y"))
        assertEquals("a/b" to "x/y", Documents.split("a%2Fb/x/y"))
        // An id with no slash cannot be split.
        assertThrows(FileNotFoundException::class.java) { Documents.split("nothing") }
        Served().use { s ->
            s.signIn()
            // A missing document queries to null rather than throwing.
            assertNull(resolver.query(uri("photos/gone.txt"), null, null, null))
            // A directory cannot be opened as a stream.
            assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(uri("photos/trip")) }
            val once = add(uri("photos/root"), "once", "1")
            queued()
            // Once its send is queued, an added file cannot be written again.
            assertThrows(UnsupportedOperationException::class.java) { resolver.openOutputStream(once) }
        }
    }

    @Test
    fun anAddedFileAbandonedOrSweptIsGone() {
        Served().use { s ->
            s.signIn()
            val (abandoned, copying, queued) = listOf("a", "b", "c").map { add(uri("photos/root"), it) }
            // Finds an added document's copy by the part of its id after the added: prefix.
            fun file(added: Uri) = Added.file(app, DocumentsContract.getDocumentId(added).substringAfter("added:"))
            // What a write that fails to close does.
            Added.abandoned(app, DocumentsContract.getDocumentId(abandoned).substringAfter("added:"))
            // Writing and closing queued's stream queues its send.
            resolver.openOutputStream(queued)!!.use { it.write(1) }
            queued()
            // Day-old copies: one still being written, one queued, one that neither holds.
            val stray = Added.file(app, "stray").apply { createNewFile() }
            // Two days old, older than the day-old copies the comment above describes.
            for (f in listOf(file(copying), file(queued), stray)) f.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L)
            Added.sweep(app, Cairn.store(app))
            assertFalse(stray.exists())
            // The copy still being written and the queued one survive, while stray is removed
            // because nothing holds it.
            assertTrue(file(copying).exists() && file(queued).exists())
            // The abandoned copy is gone as well.
            assertFalse(file(abandoned).exists())
            // The unwritten copy is still listed, under a name with a txt extension.
            assertEquals("b.txt", rows(copying).single()["_display_name"])
        }
    }
}
