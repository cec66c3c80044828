/*
 * Builds the Photos tab in Jetpack Compose: with backup off it shows a setup list whose answers
 * are edited as a local copy, and with backup on it shows counts, settings and the failed and
 * recent uploads. State is read from the shared Model object, and every change goes back through
 * its start, save, retry, refresh and upload calls. Media folders are reloaded when the screen
 * first appears, after the permission dialog closes and on pull to refresh. The folder list splits
 * MediaLibrary's folders by kind into camera, screenshots and other apps' folders, each drawn as a
 * Toggle.
 */
package storage.cairn.android

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import uniffi.cairn_mobile.Upload
import uniffi.cairn_mobile.UploadState
import uniffi.cairn_mobile.UploadStats

@Composable
fun PhotosScreen() {
    // LaunchedEffect keyed on Unit runs once when the screen enters composition, not on each
    // recomposition, so folders load once per visit.
    LaunchedEffect(Unit) { Model.loadMediaFolders() }
    // The choice between status and setup is made on each composition from Model.backup.enabled.
    Screen("Photos") { if (Model.backup.enabled) BackupStatus() else BackupSetup() }
}

/** A one-of-several radio choice. */
@Composable
fun Choice(
    text: String,
    checked: Boolean,
    tag: String? = null,
    onClick: () -> Unit,
) {
    // The row is selectable before it is padded, so taps on the padding also select it.
    var modifier =
        Modifier.fillMaxWidth()
            .selectable(selected = checked, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp)
    // The test tag is added only when a tag is given, so rows without one carry none.
    if (tag != null) modifier = modifier.testTag(tag)
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // onClick is null so the row's selectable handles the tap and the radio is not a second
        // touch target.
        RadioButton(selected = checked, onClick = null)
        Spacer(Modifier.width(12.dp))
        Text(text)
    }
}

/** An on/off control whose label and description fill the space the switch leaves. */
@Composable
fun Toggle(
    text: String,
    checked: Boolean,
    tag: String? = null,
    subtitle: String? = null,
    onChange: (Boolean) -> Unit,
) {
    // A tap anywhere on the row reports the opposite of checked, the same value the switch itself
    // would report.
    var modifier =
        Modifier.fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 6.dp)
    if (tag != null) modifier = modifier.testTag(tag)
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width left over, which pushes the switch to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text)
            subtitle?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Which folders to back up, and whether Android lets the app see them at all. */
@Composable
fun Which(backup: Backup, onChange: (Backup) -> Unit) {
    val context = LocalContext.current
    // The permission result is ignored: folders are reloaded whether or not access was granted.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            Model.loadMediaFolders()
        }
    // Without access, folder counts are unknown, so the subtitles below leave them out.
    val authorized = MediaLibrary.authorized(context)
    val folders = Model.mediaFolders
    val camera = folders.filter { it.kind == MediaFolder.Kind.CAMERA }
    val screenshots = folders.filter { it.kind == MediaFolder.Kind.SCREENSHOTS }
    // Other apps' folders are sorted by lowercased title, so case does not change their order.
    val other = folders.filter { it.kind == MediaFolder.Kind.OTHER }.sortedBy { it.title.lowercase() }
    // Sums the per-folder counts; two camera folders holding 120 and 30 items give "DCIM · 150".
    fun count(of: List<MediaFolder>) = of.sumOf { it.count }
    Header("Which")
    Toggle(
        "Camera",
        checked = backup.camera,
        tag = "camera",
        subtitle = if (authorized) "DCIM · ${count(camera)}" else "DCIM",
    ) { onChange(backup.copy(camera = it)) }
    // Three cases: found folders list their paths without trailing slashes plus a total, access
    // without any folders says so, and no access gives no subtitle.
    val whereScreenshots =
        when {
            screenshots.isNotEmpty() ->
                screenshots.joinToString(", ") { it.path.trimEnd('/') } + " · ${count(screenshots)}"
            authorized -> "None on the phone yet"
            else -> null
        }
    Toggle(
        "Screenshots and screen recordings",
        checked = backup.screenshots,
        tag = "screenshots",
        subtitle = whereScreenshots,
    ) { onChange(backup.copy(screenshots = it)) }
    for (folder in other) {
        // A folder is on when its path is in backup.folders; turning it on adds the path and
        // turning it off removes it.
        val on = folder.path in backup.folders
        Toggle(
            folder.title,
            checked = on,
            subtitle = "${folder.path.trimEnd('/')} · ${folder.count}",
        ) { selected ->
            onChange(
                backup.copy(
                    folders = if (selected) backup.folders + folder.path else backup.folders - folder.path
                )
            )
        }
    }
    // Enabled, but no longer on the phone: say so, rather than dropping it from the list and
    // silently switching it off.
    val missing = backup.folders.filter { path -> other.none { it.path == path } }
    // Paths are matched only against other apps' folders, so any saved path not among them is
    // listed here as still on.
    for (path in missing) {
        // The title comes from a MediaFolder built from the path alone with a count of 0;
        // switching it off removes the path from backup.folders.
        Toggle(
            MediaFolder(path, 0).title,
            checked = true,
            subtitle = "${path.trimEnd('/')} · none now",
        ) { onChange(backup.copy(folders = backup.folders - path)) }
    }
    // Without media access, offers the permission request; with access, the footnote depends on
    // whether other folders exist.
    if (!authorized) {
        TextButton(
            onClick = { launcher.launch(MediaLibrary.permissions) },
            modifier = Modifier.padding(horizontal = 8.dp),
        ) {
            Text("Show photos from other apps")
        }
        Footnote(
            "WhatsApp's, Telegram's and other apps' folders of photos and videos show here once Cairn may see them."
        )
    } else if (other.isEmpty()) {
        Footnote(
            "No other app keeps photos or videos on the phone yet: the folders apps make later show here, off."
        )
    } else {
        Footnote("Other apps' folders, off until turned on: those apps make later show here too.")
    }
}

@Composable
fun BackupSetup() {
    val scope = rememberCoroutineScope()
    // The answers are edited as a copy and saved together at the end.
    val answers = remember { mutableStateOf(Model.backup) }
    // Set while startBackup runs and passed to BackupSetupItem.
    val starting = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    // Folders whose access is "read" are left out of the upload folders offered.
    val folders = Model.folders.filter { it.access != "read" }
    // When the stored configuration changes, the copy being edited follows it.
    val stored = Model.backup
    // Keyed on the stored value, so a change to Model.backup replaces the copy and discards
    // unsaved edits.
    LaunchedEffect(stored) { answers.value = Model.backup }
    // Starts once the media permissions have been answered, whatever the answer.
    val ask =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The coroutine is tied to this composition; starting is cleared after success and
            // after a caught exception, whose description becomes Model.message.
            scope.launch {
                starting.value = true
                try {
                    Model.startBackup(answers.value)
                } catch (e: Exception) {
                    Model.message = describe(e)
                }
                starting.value = false
            }
        }

    // A single item holds the whole setup, so the list scrolls as one block.
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item {
            if (folders.isEmpty()) {
                Footnote("No upload folder yet.")
            }
            BackupSetupItem(answers, picking, folders, ask, starting)
        }
    }
}

/** The path a photo backed up now would get, shown as an example. */
internal fun example(b: Backup): String {
    // One Date feeds every format, so the file name and subfolders describe the same moment.
    val now = Date()
    // originalNames gives an IMG_ name with date and time run together; otherwise the name is a
    // short date, the time with dashes, then the four-digit year.
    val file =
        if (b.originalNames) "IMG_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now)}.jpg"
        else "${SimpleDateFormat("yy-MM-dd HH-mm-ss yyyy", Locale.US).format(now)}.jpg"
    // With path "/Photos/" and subfolders on, the segments are "Photos", the year and month as
    // "yyyy/MM", then the file name.
    val segments = buildList {
        add(b.path.trim('/'))
        if (b.subfolders) add(SimpleDateFormat("yyyy/MM", Locale.US).format(now))
        add(file)
    }.filter { it.isNotEmpty() }
    return "For example: ${segments.joinToString("/")}"
}

/**
 * When the app last ran in the background, whether the phone is holding it back, and how to let
 * it run.
 */
@Composable
fun InTheBackground() {
    val context = LocalContext.current
    val heldSince = Model.heldSince
    val lastBegan = Model.lastBegan
    // Shown only once a background run has been recorded.
    if (lastBegan != null) {
        Labeled(
            "Last background run",
            at(context, lastBegan),
            Modifier.testTag("lastBackgroundRun"),
        )
    }
    // A non-null heldSince means the phone has held the app back since then, shown in the error
    // colour.
    if (heldSince != null) {
        Text(
            "This phone has not let Cairn run in the background since ${at(context, heldSince)}, so new photos wait until the app is opened.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("heldBack"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The battery prompt appears only while the app is not exempt from battery optimisation.
    if (!Model.exempt) {
        Footnote(
            "To save battery, Android puts off what an app does in the background, for hours once it has not been opened for a while."
        )
        TextButton(
            onClick = { HeldBack.askExempt(context) },
            modifier = Modifier.padding(horizontal = 8.dp).testTag("allowBackground"),
        ) {
            Text("Allow background activity")
        }
    }
    // While the phone holds the app back, point to the settings screen that lets it run.
    if (heldSince != null) {
      // remember has no keys, so the settings screen is looked up once while this stays composed.
      val instructions = remember { HeldBack.screen(context) }
      Footnote(instructions.hint)
      OutlinedButton(
        onClick = { instructions.open(context) },
        modifier = Modifier.padding(horizontal = 16.dp).testTag("openHeldBack"),
      ) { Text("Open ${instructions.name}") }
    }
}

// The time alone for today, the date and the time otherwise.
private fun at(context: Context, ms: Long): String {
    // getTimeFormat follows the phone's 12- or 24-hour setting.
    val time = DateFormat.getTimeFormat(context).format(Date(ms))
    // Today gives the time alone; other days add an abbreviated-month date first, then a comma and
    // the time.
    return if (DateUtils.isToday(ms)) time
    else
        "${DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)}, $time"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupStatus() {
    val refreshing = remember { mutableStateOf(false) }
    val backup = Model.backup
    val stats = Model.stats
    // A pull refreshes the model and reloads media folders, so new folders can appear in the list
    // below.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            Model.refresh()
            Model.loadMediaFolders()
        },
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item { backupSummary(backup, stats) }

            // The Failed section appears only when there are failed uploads; rows are keyed by id
            // so each row keeps its state when the list changes.
            if (Model.failed.isNotEmpty()) {
                item { Header("Failed") }
                items(Model.failed, key = { it.id }) { upload ->
                    uploadRow(upload)
                }
                // Adds space between the Failed and Recent sections.
                item { Spacer(Modifier.height(8.dp)) }
            }

            if (Model.recent.isNotEmpty()) {
                item { Header("Recent") }
                items(Model.recent, key = { it.id }) { upload ->
                    uploadRow(upload)
                }
            }

            item { Footnote("Pull to refresh") }
        }
    }
}

/** What the backup has done, what it is doing, and its settings while it runs. */
@Composable
fun LazyItemScope.backupSummary(backup: Backup, stats: UploadStats) {
    // Each counter from UploadStats is shown as its own labelled line.
    Labeled("Waiting", "${stats.planned}")
    Labeled("Sent", "${stats.sent}")
    Labeled("Done", "${stats.done}")
    Labeled("Failed", "${stats.failed}")
    Labeled("Skipped", "${stats.skipped}")
    // The note shows only while an upload runs and a note is set.
    if (Model.uploading) Model.uploadNote?.let { Footnote(it) }
    Button(
        onClick = { Model.uploadNow() },
        modifier = Modifier.padding(horizontal = 16.dp).testTag("uploadNow"),
    ) { with(UploadNowLabel) { Content() } }
    // Retry all appears when the stats count failures (compared as unsigned with 0u) or the failed
    // list is non-empty, since either can report failures.
    if (stats.failed > 0u || Model.failed.isNotEmpty()) with(RetryAllItem) { Content() }
    InTheBackground()
    // Folder changes go through saveWhich, while the two When toggles save a copy of backup with
    // one field changed through saveBackup.
    Which(backup) { Model.saveWhich(it) }
    Header("When")
    Toggle("Only on Wi-Fi", backup.wifiOnly, "wifiOnly") { Model.saveBackup(backup.copy(wifiOnly = it)) }
    Toggle("Only while charging", backup.chargingOnly, "chargingOnly") {
        Model.saveBackup(backup.copy(chargingOnly = it))
    }
    with(TurnOffBackupItem) { Content() }
}

/** One upload: its name, its state or error, and Retry once it has failed. */
@Composable
fun uploadRow(upload: Upload) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("upload-${upload.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to originalName when the upload has no name.
            Text(upload.name ?: upload.originalName)
            // An error replaces the state text; otherwise the state is shown lowercased, so FAILED
            // reads "failed".
            Text(
                upload.error ?: upload.state.name.lowercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Retry appears only for uploads in the FAILED state.
        if (upload.state == UploadState.FAILED) {
            TextButton(onClick = { Model.retry(upload) }, modifier = Modifier.testTag("retry-${upload.id}")) {
                with(RetryLabel) { Content() }
            }
        }
    }
}
