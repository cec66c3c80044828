/*
 * Fills in the sign-in form against a Served server and checks both outcomes. A good token stores
 * the account, token and device and opens the tabs. A wrong token, or a server that is not there,
 * shows a message and keeps nothing. submit types into the fields by their test tag, so text is
 * added to whatever a field already holds.
 */
package storage.cairn.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: signing in through the form, and the two ways it fails. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun submit(server: String, token: String) {
        rule.onNodeWithTag("server").performTextInput(server)
        rule.onNodeWithTag("token").performTextInput(token)
        rule.onNodeWithTag("deviceName").performTextInput("test phone")
        rule.onNodeWithTag("signIn").performClick()
    }

    @Test
    fun signInKeepsTheAccountAndShowsTheTabs() { Served().use { s ->
        submit(s.server.url(), Served.TOKEN)
        rule.waitUntil(10_000) { Model.account != null }
        val store = Model.store()
        assertEquals("ann", Model.account!!.user)
        assertEquals(Served.TOKEN, Vault.token(store))
        // The device id the account holds is also kept in the store under "device".
        assertEquals(Model.account!!.device, store.getText("device"))
        assertEquals(listOf("docs", "photos"), Model.folders.map { it.folder }.sorted())
        // Right after sign-in only the first folder is in the Files app, and backup is expected to
        // target photos.
        assertEquals(listOf(Model.folders.first().folder), Model.filesFolders)
        assertEquals("photos", Model.backup.folder)
        rule.onNodeWithTag("tab-Browse").assertExists()
    } }

    @Test
    fun aWrongTokenOrNoServerSaysWhyAndStaysSignedOut() { Served().use { s ->
        submit(s.server.url(), "wrong")
        rule.waitUntil(10_000) { Model.message != null }
        rule.onNodeWithTag("message").assertExists()
        assertNull(Model.account)
        rule.onNodeWithText("OK").performClick()
        // With the server stopped, the second try fails for lack of a server, not because of the
        // token. The form still holds the URL, and the token field gets an x appended to what it
        // had.
        s.server.stop()
        rule.onNodeWithTag("token").performTextInput("x")
        rule.onNodeWithTag("signIn").performClick()
        rule.waitUntil(10_000) { Model.message != null }
        assertNull(Model.account)
        assertNull(Vault.token(Model.store()))
    } }
}
