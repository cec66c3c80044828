/*
 * Checks the app's plain rules on a Robolectric store from Cairn.store. It covers Backup and
 * Account saved as text under their KEY, and what load gives back for partial, unreadable or
 * absent text. It also covers which folders a Backup wants and when a change widens it, how
 * MediaFolder sorts paths into kinds, how Media tells images and videos apart, and the shape of
 * the example line. The tests share one underlying store, so each sets the keys it reads, and the
 * Account test clears its key when done.
 */
package storage.cairn.android

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.cairn_mobile.Entry
import uniffi.cairn_mobile.EntryKind

/** The first commit's own rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets this store from the Robolectric
     * application context of its own run.
     */
    private val store = Cairn.store(ApplicationProvider.getApplicationContext())

    @Test
    fun backupSettingsRoundTripAndFallBackToDefaults() {
        val b = Backup(enabled = true, folder = "f", path = "P", camera = false, folders = listOf("Pictures/WA/"), since = 42)
        b.save(store)
        assertEquals(b, Backup.load(store))
        // Only "folder" is set in this text, so the test expects that field to be read and every
        // missing field, such as path, to take the Backup() default.
        store.setText(Backup.KEY, "{\"folder\":\"g\"}")
        assertEquals("g", Backup.load(store).folder)
        assertEquals(Backup().path, Backup.load(store).path)
        store.setText(Backup.KEY, "not json")
        // Unreadable text falls back to the defaults; since is set to 0 on both sides first, so
        // only the other fields must equal Backup()'s.
        assertEquals(Backup().copy(since = 0), Backup.load(store).copy(since = 0))
        // With no text at all, backup is expected to be off.
        store.setText(Backup.KEY, null)
        assertFalse(Backup.load(store).enabled)
    }

    @Test
    fun wantsFollowsTheKindOfFolder() {
        val b = Backup(camera = true, screenshots = false, folders = listOf("Pictures/WA/"))
        assertTrue(b.wants("DCIM/Camera/"))
        assertFalse(b.wants("Pictures/Screenshots/"))
        assertTrue(b.wants("Pictures/WA/"))
        assertFalse(b.wants("Pictures/Other/"))
        // widenedTo is expected true when the new settings add a kind (screenshots) or a folder,
        // and false when they only take some away.
        assertTrue(b.widenedTo(b.copy(screenshots = true)))
        assertTrue(b.widenedTo(b.copy(folders = b.folders + "Movies/")))
        assertFalse(b.widenedTo(b.copy(camera = false, folders = emptyList())))
    }

    @Test
    fun mediaFoldersByTheirSegments() {
        // The kind is decided by the path's segments, not by its top folder: Camera under Pictures
        // is OTHER, while Screenshots under DCIM and screenrecorder under Movies both count as
        // SCREENSHOTS.
        assertEquals(MediaFolder.Kind.CAMERA, MediaFolder.kindOf("DCIM/Camera/"))
        assertEquals(MediaFolder.Kind.SCREENSHOTS, MediaFolder.kindOf("DCIM/Screenshots/"))
        assertEquals(MediaFolder.Kind.SCREENSHOTS, MediaFolder.kindOf("Movies/screenrecorder/"))
        assertEquals(MediaFolder.Kind.OTHER, MediaFolder.kindOf("Pictures/Camera/"))
        // The title is expected to be the last path segment, without the trailing slash.
        assertEquals("WhatsApp Images", MediaFolder("Android/media/WhatsApp Images/", 3).title)
    }

    @Test
    fun accountLoadsOnlyWhole() {
        store.setText(Account.KEY, null)
        assertNull(Account.load(store))
        // This text lacks the last two of the five values an Account holds, so it must load as
        // null rather than as a partial account.
        store.setText(Account.KEY, "{\"server\":\"http://s\",\"device\":\"d\",\"deviceName\":\"n\"}")
        assertNull(Account.load(store))
        val a = Account("http://s", "d", "n", "u", true)
        a.save(store)
        assertEquals(a, Account.load(store))
        // Cleared so that later tests on this store find no saved account.
        store.setText(Account.KEY, null)
    }

    @Test
    fun mediaByExtension() {
        // Only the name and the kind vary; every other Entry value is fixed, so those two alone
        // decide the result.
        fun entry(name: String, kind: EntryKind = EntryKind.FILE) =
            Entry(name, "r", kind, name.toByteArray(), name, true, 1uL, 0L, 0u, 0u, null)
        // Extensions match whatever their case (JPG), a name with no extension is neither image
        // nor video, and a directory named like an image is not an image.
        assertTrue(Media.isImage(entry("a.JPG")))
        assertTrue(Media.isVideo(entry("b.mp4")))
        assertFalse(Media.isImage(entry("README")))
        assertFalse(Media.isVideo(entry("README")))
        assertFalse(Media.isImage(entry("c.png", EntryKind.DIR)))
    }

    @Test
    fun exampleShowsThePathAndNames() {
        // A leading slash in path is dropped, and default names are IMG_ plus eight digits, an
        // underscore and six digits. With subfolders on and original names off, the name goes
        // under two numbered folders of four and two digits.
        assertTrue(Regex("For example: Photos/IMG_\\d{8}_\\d{6}\\.jpg").matches(example(Backup(path = "/Photos/"))))
        assertTrue(Regex("For example: P/\\d{4}/\\d{2}/.+\\.jpg").matches(example(Backup(path = "P", subfolders = true, originalNames = false))))
    }
}
