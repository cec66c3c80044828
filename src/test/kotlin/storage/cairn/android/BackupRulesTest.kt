/*
 * Unit-tests MediaLibrary and the Uploader against FakeMediaStore and the Cairn store, with no UI.
 * start() signs out to wipe the store, grants permissions and saves an enabled Backup. planned()
 * lists the original names of up to a thousand waiting uploads. The cases cover paging through the
 * backlog, the since cutoff, and when reading resumes or starts over. They also cover forgetting
 * deselected folders, and what the Uploader does with a deleted file, an unwanted one and one it
 * lacks a permission for.
 */
package storage.cairn.android

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.cairn.android.stubs.FakeMediaStore
import uniffi.cairn_mobile.UploadState

/** The rules the photo backup rests on: reading the media library, forgetting, the Uploader's ways out. */
@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Cairn.store(app)
    /**
     * Installed as a field, so each test instance gets its own fake store.
     */
    private val media = FakeMediaStore.install()

    /** A wiped store, the permissions, and [b] turned on. */
    private fun start(b: Backup) {
        // Signing out is what wipes the store between tests here.
        runBlocking { Model.signOut() }
        grant()
        b.copy(enabled = true).save(store)
    }

    /**
     * A limit of 1000 is far above what any test plans, so the list is complete.
     */
    private fun planned() = store.pending(1000u).map { it.originalName }

    /**
     * Builds the key from the primary external volume and the row id parsed from the URI; the
     * Uploader test finds its records under this key.
     */
    private fun upload(uri: Uri) = store.byResource("${MediaStore.VOLUME_EXTERNAL_PRIMARY}:${ContentUris.parseId(uri)}", 1, 0u)

    @Test
    fun queueNewReadsTheBacklogInPagesThenOnlyWhatChanged() {
        start(Backup(everything = true))
        val moved = media.add("Pictures/Other/", "moved.jpg")
        // moved.jpg and these 500 files lie outside the chosen folders, so the first call plans
        // nothing and still reports more to read.
        repeat(500) { media.add("Pictures/Other/", "$it.jpg") }
        media.add("DCIM/Camera/", "a.jpg")
        assertTrue(MediaLibrary.queueNew(app, store))  // a full page, none of it chosen: more to read
        assertEquals(emptyList<String>(), planned())
        // The second call reaches a.jpg, plans it, and returns false because the backlog is done.
        assertFalse(MediaLibrary.queueNew(app, store))
        assertEquals(listOf("a.jpg"), planned())
        // Moving moved.jpg into the camera folder is a change, so the next read picks it up even
        // though it was seen before.
        app.contentResolver.update(moved, ContentValues().apply { put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/") }, null, null)
        media.add("DCIM/Camera/", "b.jpg")
        assertFalse(MediaLibrary.queueNew(app, store))
        assertEquals(listOf("a.jpg", "moved.jpg", "b.jpg"), planned())
    }

    @Test
    fun queueNewWithoutEverythingTakesWhatWasTakenOrAddedSinceTheStart() {
        // since is in seconds while MAY_2024 is in milliseconds, so the cutoff falls one day after
        // before.jpg was taken.
        start(Backup(since = MAY_2024 / 1000 + 86_400))
        media.add("DCIM/Camera/", "before.jpg", dateTaken = MAY_2024)
        media.add("DCIM/Camera/", "after.jpg")
        MediaLibrary.queueNew(app, store)
        media.add("DCIM/Camera/", "arrived.jpg", dateTaken = MAY_2024)  // taken before, but new to the phone
        MediaLibrary.queueNew(app, store)
        // Only before.jpg is left out: it was taken before the cutoff and was already on the phone
        // at the first read.
        assertEquals(listOf("after.jpg", "arrived.jpg"), planned())
    }

    @Test
    fun queueNewKeepsHowFarItReadUntilRestartedOrTheVolumeIsNew() {
        val b = Backup(everything = true)
        start(b)
        media.add("Pictures/One/", "one.jpg")
        media.add("Pictures/Two/", "two.jpg")
        MediaLibrary.queueNew(app, store)
        // The folders are narrowed without a restart, so the reading position is kept.
        b.copy(enabled = true, folders = listOf("Pictures/One/")).save(store)
        MediaLibrary.queueNew(app, store)
        assertEquals(emptyList<String>(), planned())  // read already: not again
        // A new volume version makes MediaLibrary read again from the start, this time under the
        // narrowed folders.
        media.version = "fake-2"
        MediaLibrary.queueNew(app, store)
        assertEquals(listOf("one.jpg"), planned())
        b.copy(enabled = true, folders = listOf("Pictures/One/", "Pictures/Two/")).save(store)
        // restart resets the reading position, so the reread covers two.jpg under the widened
        // folders without planning one.jpg a second time.
        MediaLibrary.restart(store)
        MediaLibrary.queueNew(app, store)
        assertEquals(listOf("one.jpg", "two.jpg"), planned())
    }

    @Test
    fun forgetUnwantedDropsOnlyWaitingOnesOfFoldersNoLongerChosen() {
        val b = Backup(everything = true, screenshots = true)
        start(b)
        media.add("DCIM/Camera/", "a.jpg")
        media.add("Pictures/Screenshots/", "s.png")
        val gone = media.add("Pictures/Screenshots/", "gone.png")
        MediaLibrary.queueNew(app, store)
        // gone.png is deleted from the library but still waits in the store.
        app.contentResolver.delete(gone, null, null)
        // The return value is the number of uploads forgotten: only s.png, because screenshots are
        // no longer chosen.
        assertEquals(1, MediaLibrary.forgetUnwanted(app, store, b.copy(screenshots = false)))
        assertEquals(listOf("a.jpg", "gone.png"), planned())  // still chosen, or no folder left to tell
    }

    @Test
    fun uploaderSkipsForgetsOrLeavesForLaterWhatItCannotSend() { Served().use { s ->
        s.signIn()
        grant()
        // Saved straight to the store, with everything and screenshots turned on over
        // Model.backup's other settings.
        val b = Model.backup.copy(enabled = true, everything = true, screenshots = true)
        b.save(store)
        val gone = media.add("DCIM/Camera/", "gone.jpg")
        val shot = media.add("Pictures/Screenshots/", "s.png")
        val kept = media.add("DCIM/Camera/", "c.jpg")
        MediaLibrary.queueNew(app, store)
        // Deleting the file after it was queued leaves a waiting upload whose source is gone.
        app.contentResolver.delete(gone, null, null)
        // Turning screenshots off after queueing leaves s.png waiting although it is no longer
        // wanted.
        b.copy(screenshots = false).save(store)
        // Without media location access, c.jpg fails in a way the Uploader keeps for a later try.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION)
        runBlocking { Uploader.run(app) }
        // Three outcomes: the deleted file is skipped, the unwanted file's record is gone, and
        // c.jpg is planned again after one try.
        assertEquals(UploadState.SKIPPED, upload(gone)!!.state)
        assertNull(upload(shot))
        val waits = upload(kept)!!
        assertEquals(UploadState.PLANNED to 1u, waits.state to waits.tries)
        assertTrue(waits.error!!.contains("where photos were taken"))
        // Nothing reached the server.
        assertEquals(emptyList<String>(), files(s))
    } }
}
