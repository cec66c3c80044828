/*
 * Signs out before anything is checked, so an account saved by another test cannot skip the form.
 * It then waits for Compose to settle and expects all four sign-in fields on screen.
 */
package storage.cairn.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app comes up signed out, on the sign-in form. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsSignedOutOnTheSignInForm() {
        runBlocking { Model.signOut() }
        rule.waitForIdle()
        for (tag in listOf("server", "token", "deviceName", "signIn")) rule.onNodeWithTag(tag).assertIsDisplayed()
    }
}
