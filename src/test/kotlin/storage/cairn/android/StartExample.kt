/*
 * Prints the first screen, then signs in with the given server and token, or the local defaults
 * when none are given. If that works, it opens the first place in Browse and prints the screen
 * once its list has loaded. It asserts nothing: a failed sign-in only prints the message and
 * returns.
 */
package storage.cairn.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric (CairnApp, then MainActivity), signs in to the server given as
 * -Dcairn.server and -Dcairn.token through the form, and prints what the screen shows (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println(rule.onRoot().printToString())
        rule.onNodeWithTag("server").performTextInput(System.getProperty("cairn.server", "http://127.0.0.1:8080"))
        rule.onNodeWithTag("token").performTextInput(System.getProperty("cairn.token", "secret"))
        rule.onNodeWithTag("deviceName").performTextInput("example phone")
        rule.onNodeWithTag("signIn").performClick()
        // Waits for either outcome, since a failed sign-in sets message and leaves account null.
        rule.waitUntil(15_000) { Model.account != null || Model.message != null }
        println(Model.message ?: "Signed in as ${Model.account?.user}; folders: ${Model.folders.map { it.name ?: it.folder }}")
        if (Model.account == null) return
        rule.onNodeWithTag("tab-Browse").performClick()
        // The tag is built from the first place's title, so it must match the tag the Browse tab
        // gives that place.
        rule.onNodeWithTag("root-${Model.places.first().title}").performClick()
        // The list counts as loaded once it shows the empty text, any entry or cell tag, or the
        // error tag.
        val listed = hasText("Nothing here") or SemanticsMatcher("a listed entry") { n ->
            n.config.getOrNull(SemanticsProperties.TestTag).orEmpty().matches(Regex("(entry|cell)-.*|error"))
        }
        rule.waitUntil(15_000) { rule.onAllNodes(listed).fetchSemanticsNodes().isNotEmpty() }
        println(rule.onRoot().printToString())
    }
}
