/*
 * Renders the settings screen as one lazy list: account details when Model.account is non-null, a
 * sync toggle per folder, server-only entries, the device cache size with a clear button, and the
 * share and sign-out actions. On first composition the cache is measured on the IO dispatcher, and
 * only then is Model.refresh called. The cache size lives in local state and is measured again
 * after each clear. Sign-out goes through a confirmation dialog that the confirm flag shows and
 * hides, and it runs in the screen's coroutine scope.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.cairn_mobile.FolderInfo
import uniffi.cairn_mobile.coreVersion

/** Account details, the local cache size, and the share / sign-out actions. */
@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    // Coroutines started from buttons here are tied to this composition, so they are cancelled if
    // the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // Exact cache size in bytes (0 until measured); formatted with Cache.format at render.
    var cacheSize by remember { mutableLongStateOf(0L) }
    // Whether the sign-out confirmation dialog is showing.
    var confirm by remember { mutableStateOf(false) }

    // The Unit key runs this block once each time the screen enters composition, not on every
    // recomposition; refresh waits until the cache size has been assigned.
    LaunchedEffect(Unit) {
        // Measure the device-local cache off the main thread.
        cacheSize = withContext(Dispatchers.IO) { Cache.size(ctx) }
        // Then refresh the model.
        Model.refresh()
    }

    Screen("Settings") {
        LazyColumn(Modifier.fillMaxSize()) {
            // When there is no account the whole section is left out, with no placeholder item.
            Model.account?.let { a ->
                item {
                    Header("Account")
                    Labeled("Server", a.server)
                    Labeled("User", a.user)
                    Labeled("This device", a.deviceName)
                    // Only the core part of this string comes from the native binding at render
                    // time; the app version is a literal.
                    Labeled("Version", "0.1.34 (core ${coreVersion()})")
                }
            }

            item { Header("Shared to this device") }

            // Folders synced to this device, each with its own selective-sync control.
            items(Model.folders, key = { it.folder }) { info ->
                FolderStatusRow(
                    info,
                    onSyncedChange = { synced -> Model.showInFiles(info.folder, synced) },
                )
            }

            item { Spacer(Modifier.height(8.dp)) }

            // Server entries outside the selective-sync allowlist.
            if (Model.skipped.isNotEmpty()) {
                item { Header("Server only (not on this phone)") }
                // Lazy list keys must be unique, so the key joins folder and object; the same
                // object name in two folders still gets two distinct keys.
                items(Model.skipped, key = { it.folder + "/" + it.`object` }) { s ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1f gives this column the remaining row width, which is what lets
                        // a long object name be cut with an ellipsis instead of pushing the row
                        // wider.
                        Column(Modifier.weight(1f)) {
                            Text(s.`object`, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium)
                            Text(
                                "Exists on the server — not on this phone (outside sync selection). Cairn only syncs named folders to your devices.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            item {
                Header("Device cache — separate from your storage plan")
                Text(
                    "Synced folders are kept on this device. Freeing up the cache leaves \u201conly on server\u201d entries and re-downloads them on demand.",
                    Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Until the first measurement returns, this shows the formatted value of 0.
                    Text(Cache.format(cacheSize), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(12.dp))
                    // The button is disabled while cacheSize is 0, which includes the moment
                    // before the first measurement completes.
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Clearing and measuring happen in one IO block, so the label
                                // shows whatever actually remains after the clear rather than an
                                // assumed zero.
                                cacheSize = withContext(Dispatchers.IO) {
                                    Cache.clear(ctx)
                                    Cache.size(ctx)
                                }
                            }
                        },
                        enabled = cacheSize > 0,
                    ) { Text("Clear cache") }
                }
            }

            item {
                Header("Actions")
                Row(Modifier.fillMaxWidth().padding(16.dp)) {
                    OutlinedButton(onClick = { Model.shareDevice(ctx) }) {
                        Text("Generate link / QR")
                    }
                    Spacer(Modifier.width(8.dp))
                    // This button only opens the confirmation dialog; nothing is signed out until
                    // Continue is pressed.
                    OutlinedButton(onClick = { confirm = true }) {
                        Text("Sign out and wipe this device")
                    }
                }
            }
        }
    }

    // The dialog sits outside Screen and is drawn on top whenever confirm is true; dismissing it
    // or pressing Cancel resets the flag.
    if (confirm) {
        // Continue clears the flag before launching signOut, so the dialog closes at once while
        // the sign-out runs in the screen scope.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = { confirm = false; scope.launch { Model.signOut() } }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
            title = { Text("This is permanent, even though it isn't server-side") },
            text = {
                Text(
                    "Signing out wipes this device's keys and cache. If you sync with other devices, " +
                        "the tokens they granted this device are cryptographically revoked on the next " +
                        "cross-sync — it can never reconnect on its own. Your data on other devices is untouched."
                )
            },
        )
    }
}

/** A folder and its switch into Files, the same Toggle as [FolderItemContent]'s. */
@Composable
fun FolderStatusRow(info: FolderInfo, onSyncedChange: (Boolean) -> Unit) {
    // The label falls back to the folder id when name is null. The checked state is read from
    // Model.filesFolders, not from info, so the switch only changes once the callback updates that
    // set.
    Toggle(info.name ?: info.folder, info.folder in Model.filesFolders, "files-${info.folder}", onChange = onSyncedChange)
}
