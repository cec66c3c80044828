/*
 * Drives the Settings tab end to end against a Served server. First it makes the Files app
 * provider list a folder and open a file, so the cache holds bytes. Then it checks the account
 * lines, adding and removing a folder from the Files app, the folder sizes, clearing the cache,
 * sharing the server link and the two-step sign-out. The steps must run in this order, because
 * each relies on the state the previous one left.
 */
package storage.cairn.android

import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: the Settings tab. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsShowTheAccountSwitchFoldersAndSignOutAfterContinue() {
        Served().use { s ->
            Files.createSymbolicLink(s.root.resolve("photos/elsewhere"), s.root.resolve("docs"))
            s.signIn()
            // The Files app lists "photos" (leaving the link out) and opens a file into the cache.
            val resolver = rule.activity.contentResolver
            // Document ids are the folder, a slash, then the object id, with "root" for the folder
            // itself. The cursor and the stream are closed at once; only their effect on the
            // listing and on the cache is checked below.
            resolver.query(DocumentsContract.buildChildDocumentsUri(Documents.AUTHORITY, "photos/root"), null, null, null)!!.close()
            resolver.openInputStream(DocumentsContract.buildDocumentUri(Documents.AUTHORITY, "photos/notes.txt"))!!.close()
            rule.onNodeWithTag("tab-Settings").performClick()
            // Each of these must appear as exact text: the server URL, the user, the device name
            // given at sign-in, and the version line.
            for (text in listOf(s.server.url(), "ann", "test phone", "0.1.34 (core stand-in 0.1)")) rule.onNodeWithText(text).assertExists()

            // Sizes and the server-only list are read off the main thread.
            val list = rule.onNode(hasScrollAction())
            // Retries the scroll for up to 10 s, because performScrollToNode throws until the node
            // exists.
            fun shows(node: SemanticsMatcher) = rule.waitUntil(10_000) { runCatching { list.performScrollToNode(node) }.isSuccess }
            shows(hasTestTag("files-photos"))
            rule.onNodeWithTag("files-photos").performClick()
            // The first click adds photos to the folders the Files app shows, and the Browse tab
            // then lists it. The second click takes photos out again, leaving only the folder that
            // was there before.
            assertEquals(listOf("docs", "photos"), Model.filesFolders)
            rule.onNodeWithTag("tab-Browse").performClick()
            rule.onNodeWithTag("root-photos").assertExists()
            rule.onNodeWithTag("tab-Settings").performClick()
            shows(hasTestTag("files-photos"))
            rule.onNodeWithTag("files-photos").performClick()
            assertEquals(listOf("docs"), Model.filesFolders)

            shows(hasText("elsewhere"))
            // 5 B is the size of notes.txt, which was opened into the cache above; after Clear
            // cache the line must read 0 B.
            shows(hasText("5 B"))
            rule.onNodeWithText("Clear cache").performClick()
            shows(hasText("0 B"))

            shows(hasText("Generate link / QR"))
            rule.onNodeWithText("Generate link / QR").performClick()
            // The started activity wraps the share intent in EXTRA_INTENT, and the server URL
            // travels as its EXTRA_TEXT.
            val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(s.server.url(), shared.getStringExtra(Intent.EXTRA_TEXT))

            rule.onNodeWithText("Sign out and wipe this device").performClick()
            // Cancel must leave the account in place. Only Continue signs out and wipes both the
            // token and the saved account.
            rule.onNodeWithText("Cancel").performClick()
            assertNotNull(Model.account)
            rule.onNodeWithText("Sign out and wipe this device").performClick()
            rule.onNodeWithText("Continue").performClick()
            rule.waitUntil(10_000) { Model.account == null }
            rule.onNodeWithTag("signIn").assertExists()
            val store = Cairn.store(rule.activity)
            assertNull(Vault.token(store))
            assertNull(Account.load(store))
        }
    }
}
