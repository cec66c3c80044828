/*
 * Walks the Browse tab of MainActivity through the test server's photos folder, after showInFiles
 * has made it visible. One test moves between list and grid, goes into trip and back with the
 * system back press, and refreshes by pulling down after a file is added. It then returns to the
 * places list. The other test deletes trip so that its listing fails, then recreates it and checks
 * that Retry shows the new content.
 */
package storage.cairn.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: places → a folder as a list or a grid → a subfolder → back; refresh; a failed listing. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun browsesFoldersAndBack() {
        Served().use { s ->
            s.signIn()
            Model.showInFiles("photos", true)
            rule.onNodeWithTag("tab-Browse").performClick()
            rule.onNodeWithTag("root-photos").performClick()
            // Two of four entries are media: a list, until the toggle asks for a grid.
            rule.shows("entry-notes.txt")
            rule.onNodeWithContentDescription("Grid").performClick()
            rule.shows("cell-pic.png")
            rule.onNodeWithContentDescription("List").performClick()
            rule.onNodeWithTag("entry-trip").performClick()
            rule.shows("entry-day.txt")
            // The system back press returns from trip to the photos folder.
            rule.activity.onBackPressedDispatcher.onBackPressed()
            rule.shows("entry-notes.txt")
            // Pulling re-reads the folder.
            Files.writeString(s.root.resolve("photos/new.txt"), "new")
            // Drags 1500 px down from the entry's top edge over 300 ms, the pull gesture that
            // refreshes.
            rule.onNodeWithTag("entry-notes.txt").performTouchInput { swipeDown(top, top + 1500f, 300) }
            rule.shows("entry-new.txt")
            // The on-screen back button leaves the folder for the places list.
            rule.onNodeWithTag("back").performClick()
            rule.shows("root-photos")
        }
    }

    @Test
    fun aFailedListingShowsItsErrorAndRetries() {
        Served().use { s ->
            s.signIn()
            Model.showInFiles("photos", true)
            rule.onNodeWithTag("tab-Browse").performClick()
            rule.onNodeWithTag("root-photos").performClick()
            // Waits for the listing first, so that trip is still shown after it has been deleted.
            rule.shows("entry-trip")
            // The file goes first, because File.delete removes a directory only when it is empty.
            s.root.resolve("photos/trip/day.txt").toFile().delete()
            s.root.resolve("photos/trip").toFile().delete()
            rule.onNodeWithTag("entry-trip").performClick()
            rule.shows("error")
            Files.createDirectories(s.root.resolve("photos/trip"))
            Files.writeString(s.root.resolve("photos/trip/back.txt"), "back")
            // Retry lists the recreated folder again, now holding back.txt.
            rule.onNodeWithTag("retry").performClick()
            rule.shows("entry-back.txt")
        }
    }
}
