/*
 * Builds the Compose UI. App reads Model.account to choose the sign-in form or the tabbed screens.
 * While Model.message is not null, App also shows it in a dialog above either one. The sign-in
 * form keeps its fields and a busy flag in remembered state and runs Model.signIn in a coroutine;
 * any exception becomes Model.message through describe. The tab bar keeps the chosen index and
 * swaps screens. The small composables below give those screens a shared layout, and their test
 * tags let UI tests find nodes.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The whole app: the sign-in form until an account is kept, then the Photos, Browse and Settings tabs. */
@Composable
fun App() {
    MaterialTheme {
        Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
            // The whole surface content swaps, so once an account is set SignIn leaves the
            // composition and its remembered fields are dropped.
            if (Model.account == null) SignIn() else Tabs()
        }
        // The dialog sits outside the Surface so it covers either screen; both dismissing it and
        // pressing OK set Model.message back to null.
        Model.message?.let { text ->
            AlertDialog(
                onDismissRequest = { Model.message = null },
                confirmButton = { TextButton(onClick = { Model.message = null }) { Text("OK") } },
                text = { Text(text, Modifier.testTag("message")) },
            )
        }
    }
}

@Composable
private fun SignIn() {
    // The scope is cancelled when SignIn leaves the composition.
    val scope = rememberCoroutineScope()
    // remember keeps these values across recompositions only, not when the activity is recreated.
    var server by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Screen("Sign in") {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth().testTag("server"), label = { Text("Server") })
            OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth().testTag("token"), label = { Text("Token") })
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("deviceName"), label = { Text("This device's name") })
            // Enabled only while no sign-in runs and both server and token hold non-blank text;
            // the device name may stay empty.
            Button(
                onClick = {
                    scope.launch {
                        // busy turns the button off for the length of the call and is cleared
                        // whether signIn returns or throws.
                        busy = true
                        try {
                            Model.signIn(server, token, name)
                        } catch (e: Exception) {
                            Model.message = describe(e)
                        }
                        busy = false
                    }
                },
                enabled = !busy && server.isNotBlank() && token.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("signIn"),
            ) { Text(if (busy) "Signing in…" else "Sign in") }
        }
    }
}

@Composable
private fun Tabs() {
    // Index 0 shows Photos, 1 Browse, and any other value Settings.
    var tab by remember { mutableIntStateOf(0) }
    // The order must match the when above, since tab i is titled titles[i]; the tags come out as
    // tab-Photos, tab-Browse and tab-Settings.
    val titles = listOf("Photos", "Browse", "Settings")
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the screen all the height the TabRow leaves, keeping the tabs at the
        // bottom.
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> PhotosScreen()
                1 -> BrowseScreen()
                else -> SettingsScreen()
            }
        }
        TabRow(selectedTabIndex = tab) {
            titles.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) }, modifier = Modifier.testTag("tab-$title"))
            }
        }
    }
}

/** A screen: a top bar with the title, an optional back and actions, over the content. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Screen(
    title: String,
    back: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // The back button is drawn only when back is not null; actions fill the bar's trailing
        // row.
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { if (back != null) TextButton(onClick = back, Modifier.testTag("back")) { Text("←") } },
            actions = actions,
        )
        Box(Modifier.weight(1f)) { content() }
    }
}

/**
 * A section title in the primary colour, spaced 16dp above and 4dp below.
 */
@Composable
fun Header(text: String) {
    Text(
        text,
        Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Small secondary text with less vertical padding than Header.
 */
@Composable
fun Footnote(text: String) {
    Text(
        text,
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** A value under its label. */
@Composable
fun Labeled(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then full width and the same 16dp side padding as
    // Header and Footnote.
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun EmptyState(text: String) {
    // Fills the space it is given and centres the text inside 32dp of padding.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A failure, with a way to try again. */
@Composable
fun Error(message: String, retry: () -> Unit) {
    // Tagged error and retry so tests can read the message and press the button.
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, Modifier.testTag("error"), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = retry, Modifier.testTag("retry")) { Text("Retry") }
    }
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
