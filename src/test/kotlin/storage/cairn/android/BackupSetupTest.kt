/*
 * Runs the Photos tab's setup from a refused permission request through to a finished upload, then
 * checks the file's path and name on the test server. This file also holds helpers the other tests
 * share: MAY_2024, the Compose waits waitFor and shows, the plain polling wait until, uploadNow to
 * run Upload now's pending work, grant for the backup's permissions, and files to list what the
 * server holds. The waits poll for ten seconds and idle the main looper between checks, so that
 * posted messages get handled.
 */
package storage.cairn.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.cairn.android.stubs.FakeMediaStore

/** Job 5: turning on backup in the Photos tab sends the photos chosen, under the path and names chosen. */
@RunWith(RobolectricTestRunner::class)
class BackupSetupTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun turningOnSendsWhatTheSettingsChoose() { Served().use { s ->
        val media = FakeMediaStore.install()
        media.add("DCIM/Camera/", "IMG_1.jpg", dateTaken = MAY_2024)
        media.add("Pictures/Screenshots/", "shot.png", dateTaken = MAY_2024)
        media.add("Pictures/Other/", "other.jpg", dateTaken = MAY_2024)
        s.signIn()
        rule.onNodeWithTag("tab-Photos").performClick()
        rule.onNodeWithTag("startBackup").performScrollTo().performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // Answers the recorded request with every permission denied, as if the user had refused.
        val denied = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        // The refusal shows up as a message, which is dismissed with OK before the permissions are
        // granted.
        rule.waitFor { Model.message?.contains("needs access") == true }
        rule.onNodeWithText("OK").performClick()
        grant()
        rule.onNodeWithTag("backupPath").performTextReplacement("Backup")
        // These two choices set the name pattern and the year-and-month folders that the expected
        // path below is built from.
        rule.onNodeWithText("Date and time first", substring = true).performClick()
        rule.onNodeWithText("A folder for each year and month").performClick()
        rule.onNodeWithTag("everything").performScrollTo().performClick()
        rule.onNodeWithTag("startBackup").performScrollTo().performClick()
        // Only IMG_1.jpg is expected on the server; the screenshots and Other folders stay
        // unchosen under these settings.
        rule.waitFor { Model.stats.done == 1uL }
        // Formats the taken time in the default time zone with the pattern the chosen naming is
        // expected to produce.
        val name = SimpleDateFormat("yy-MM-dd HH-mm-ss yyyy", Locale.US).format(Date(MAY_2024))
        assertEquals(listOf("photos/Backup/2024/05/$name.jpg"), files(s, "photos/Backup"))
    } }
}

/** 12 May 2024, midday UTC: May wherever the test runs. */
const val MAY_2024 = 1715515200000L

/**
 * Waits for [condition], pulling to refresh and running the main looper meanwhile: Model's
 * watchers of the Uploader can be lost with a message that an earlier test left on that looper.
 */
fun AndroidComposeTestRule<*, *>.waitFor(condition: () -> Boolean) =
    waitUntil(10_000) { Model.refresh(); shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits until a node tagged [tag] shows. */
fun AndroidComposeTestRule<*, *>.shows(tag: String) = waitUntil(10_000) {
    // useUnmergedTree also finds tags on children inside merged nodes; fetchSemanticsNodes does
    // not assert, so an empty list just means waiting longer.
    onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

/** Waits for [condition], running the main looper meanwhile. */
fun until(condition: () -> Boolean) {
    // The ten-second deadline is counted from the first check.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // check throws IllegalStateException once the deadline has passed, which fails the test.
        check(System.currentTimeMillis() < end) { "not in time" }
        // Idling runs pending main-thread messages; the short sleep gives background work time to
        // run between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Meets the constraints of Upload now's work, so that WorkManager runs it; returns its id. */
fun uploadNow(): UUID {
    val app = RuntimeEnvironment.getApplication()
    // Exactly one instance of the unique work must still be unfinished, or single throws.
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-now").get().single { !it.state.isFinished }
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    return work.id
}

/** Grants what the backup asks for. */
fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    *MediaLibrary.permissions, Manifest.permission.POST_NOTIFICATIONS,
)

/** The files the server holds under [dir], where the backups go. */
fun files(s: Served, dir: String = "photos/Photos"): List<String> =
    if (!Files.exists(s.root.resolve(dir))) emptyList()
    else Files.walk(s.root.resolve(dir)).use { all ->
        all.filter { Files.isRegularFile(it) }.map { s.root.relativize(it).toString() }.toList().sorted()
    }
