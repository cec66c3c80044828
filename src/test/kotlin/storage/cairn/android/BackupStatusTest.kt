/*
 * Checks the Photos status screen once uploads fail: the failure list and its error, Retry for one
 * item, Retry all, narrowing the folders, and Turn off. A plain file written where photos/Backup
 * should be makes all three uploads fail. Deleting that file lets the retried upload go through
 * when uploadNow runs Upload now's work.
 */
package storage.cairn.android

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.cairn.android.stubs.FakeMediaStore

/** Job 6: the status while backup is on: failures and Retry, narrowing which folders, Turn off. */
@RunWith(RobolectricTestRunner::class)
class BackupStatusTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun failedOnesRetryNarrowingForgetsAndTurnOff() { Served().use { s ->
        val media = FakeMediaStore.install()
        for (name in listOf("a.jpg", "b.jpg")) media.add("DCIM/Camera/", name)
        media.add("Pictures/Screenshots/", "s.png")
        // With a regular file at the backup path, every upload fails with the not-a-directory
        // error.
        val inTheWay = Files.writeString(s.root.resolve("photos/Backup"), "a file where the path goes")
        s.signIn()
        grant()
        runBlocking { Model.startBackup(Model.backup.copy(path = "Backup", screenshots = true, everything = true)) }
        // Waits for all three failures and for the Uploader to stop, so the list is final.
        rule.waitFor { Model.failed.size == 3 && !Uploader.uploading.value }
        // This is the first failure's Retry button; the server check after the retry shows it
        // belongs to a.jpg.
        val retry = hasTestTag("retry-${Model.failed[0].id}")
        // Scrolls the scrollable container until the button is in view, so it can be clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(retry)
        rule.onAllNodesWithText("Backup is not a directory", substring = true)[0].assertExists()

        // Retry, once the server takes it: it goes again, through Upload now's work.
        Files.delete(inTheWay)
        rule.onNode(retry).performClick()
        // Retry only puts the item back to planned; it is sent when uploadNow runs the work.
        rule.waitFor { Model.stats.planned == 1uL }
        uploadNow()
        rule.waitFor { Model.recent.size == 1 }
        assertEquals(listOf("photos/Backup/a.jpg"), files(s, "photos/Backup"))

        // Retry all puts the others back to wait; leaving out the camera forgets the one from there.
        rule.onNodeWithText("Retry all").performScrollTo().performClick()
        // Retry all makes b.jpg and s.png planned again.
        rule.waitFor { Model.stats.planned == 2uL }
        rule.onNodeWithTag("camera").performScrollTo().performClick()
        // Unchoosing the camera folder forgets b.jpg and leaves s.png waiting.
        rule.waitFor { Model.stats.planned == 1uL }
        assertEquals("s.png", Model.store().pending(10u).single().originalName)

        rule.onNodeWithText("Turn off backup").performScrollTo().performClick()
        // With backup off, the start button shows again.
        rule.onNodeWithTag("startBackup").assertExists()
    } }
}
