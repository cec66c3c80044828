/*
 * Renders the setup form for automatic photo and video backup, editing a Backup held in the
 * caller's MutableState. Each control replaces backup.value with a modified copy, so the caller
 * sees every edit at once. The picking state opens and closes the folder menu, and busy disables
 * the start button and shows a spinner. Pressing start only launches the permission request
 * through ask, and the launcher's own callback handles the result.
 */
package storage.cairn.android

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uniffi.cairn_mobile.FolderInfo

@Composable
fun BackupSetupItem(
    backup: MutableState<Backup>,
    picking: MutableState<Boolean>,
    writable: List<FolderInfo>,
    ask: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    busy: MutableState<Boolean>,
) {
    val sidePadding = 16.dp
    Header("Where they go")

    Box {
        // The label reads "Choose" until a folder is set, then Model.title of that folder, with a
        // marker appended to suggest a menu. Tapping it only opens the dropdown.
        Labeled(
            "Folder",
            (if (backup.value.folder.isEmpty()) "Choose" else Model.title(backup.value.folder)) + " \u25be",
            Modifier.clickable { picking.value = true }.testTag("backupFolder")
        )
        DropdownMenu(picking.value, { picking.value = false }) {
            // Folders for which Model.excluded returns true are left out. A pick goes through
            // Model.changingFolder rather than a plain copy, so the new Backup is whatever that
            // function returns, and then the menu closes.
            writable.filter { write -> !Model.excluded(write.folder, "") }.forEach { write ->
                DropdownMenuItem(
                    text = { Text(Model.title(write.folder)) },
                    onClick = { backup.value = Model.changingFolder(backup.value, write.folder); picking.value = false }
                )
            }
        }
    }

    // The path is stored exactly as typed, with no trimming. It is only checked for blankness when
    // deciding whether start is enabled.
    OutlinedTextField(
        value = backup.value.path,
        onValueChange = { backup.value = backup.value.copy(path = it) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = sidePadding).testTag("backupPath"),
        label = { Text("Path") },
        singleLine = true,
    )

    Header("Names")
    // Both naming rows read the single originalNames flag, so exactly one of them always shows as
    // selected.
    Choice("As on the phone (20240512_114915.jpg)", backup.value.originalNames, onClick = {
        backup.value = backup.value.copy(originalNames = true)
    })
    Choice(
        "Date and time first, as Nextcloud's iPhone app named them",
        !backup.value.originalNames,
        onClick = { backup.value = backup.value.copy(originalNames = false) }
    )
    Toggle(
        "A folder for each year and month", backup.value.subfolders,
        onChange = { backup.value = backup.value.copy(subfolders = it) }
    )
    // The sample name is recomputed from the current Backup on every recomposition, so it follows
    // the naming and subfolder settings above.
    Footnote(example(backup.value))
    // Which hands back a whole Backup, which replaces the state as it is.
    Which(backup.value, onChange = { backup.value = it })

    HorizontalDivider(modifier = Modifier.padding(horizontal = sidePadding, vertical = 4.dp))
    // Like the naming rows, these two rows share the everything flag and are mutually exclusive.
    Choice(
        "New photos and videos, from now on", !backup.value.everything, "fromNow",
        onClick = { backup.value = backup.value.copy(everything = false) }
    )
    Choice(
        "Those already on the phone too", backup.value.everything, "everything",
        onClick = { backup.value = backup.value.copy(everything = true) }
    )
    Footnote(
        "Originals are sent as they are, where they were taken included. A photo deleted " +
            "from the phone stays on the server."
    )

    Header("When")
    Toggle("Only on Wi-Fi", backup.value.wifiOnly, "wifiOnly",
        onChange = { backup.value = backup.value.copy(wifiOnly = it) })
    Toggle("Only while charging", backup.value.chargingOnly,
        onChange = { backup.value = backup.value.copy(chargingOnly = it) })
    Footnote("In the background. Upload now sends at once, on any network.")

    Row(Modifier.padding(sidePadding), verticalAlignment = Alignment.CenterVertically) {
        // remember(ask) keeps the same click handler across recompositions and rebuilds it only if
        // the launcher changes.
        val start = remember(ask) {
            {
                val wanted = MediaLibrary.permissions.toMutableList()
                // Notification permission is requested at runtime only from Android 13 (TIRAMISU)
                // on, so it is added to the request only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    wanted.add(Manifest.permission.POST_NOTIFICATIONS)
                ask.launch(wanted.toTypedArray())
            }
        }
        // Start stays disabled while busy, with no folder, with a blank path (for example "   "),
        // or when choosesAny is false.
        val ready = !busy.value && backup.value.folder.isNotEmpty() && backup.value.path.isNotBlank()
            && backup.value.choosesAny
        Button(
            onClick = start,
            Modifier.testTag("startBackup"),
            enabled = ready
        ) { Text("Turn on automatic backup") }
        // While busy, a small spinner appears beside the disabled button.
        if (busy.value) {
            Spacer(Modifier.width(sidePadding))
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    }
}
