package storage.cairn.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Parcelable
import android.text.format.DateUtils
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.cairn_mobile.CairnException
import uniffi.cairn_mobile.Entry
import uniffi.cairn_mobile.EntryKind
import uniffi.cairn_mobile.HttpRequest
import uniffi.cairn_mobile.Listing

/**
 * The places, and from each of them the folders below it. `back` walks out, one folder
 * at a time.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun BrowseScreen() {
    // Memory-only: the folder stack is not kept across launches.
    var stack by remember { mutableStateOf(emptyList<Place>()) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The open folder is the top of the stack; null means the roots screen.
    val current = stack.lastOrNull()

    // System back pops one folder; with nothing open it is off, and back leaves the app.
    BackHandler(enabled = stack.isNotEmpty()) { stack = stack.dropLast(1) }

    // A folder screen replaces the roots list entirely; the return keeps the list from also
    // drawing.
    if (current != null) {
        FolderScreen(
            place = current,
            open = { stack = stack + it },
            back = { stack = stack.dropLast(1) },
        )
        return
    }

    // At the roots screen: pulling re-reads the places.
    Screen(title = "Browse") {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The indicator stays up for the whole re-read and drops when it returns.
                    refreshing = true
                    Model.refreshPlaces()
                    refreshing = false
                }
            },
        ) {
            // With no places yet, a hint shows in place of an empty list.
            if (Model.places.isEmpty()) {
                EmptyState("Open Locations to set your working directory, then it appears here.")
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Tapping a root replaces the whole stack with that one place.
                    items(Model.places) { place ->
                        ListItem(
                            headlineContent = { Text(place.title) },
                            modifier = Modifier
                                .combinedClickable(onClick = { stack = listOf(place) })
                                .testTag("root-${place.title}"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One folder: a list of everything in it, or a grid when most of it is media.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FolderScreen(place: Place, open: (Place) -> Unit, back: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on the place, so a newly opened folder starts empty and shows Loading, not the
    // previous folder's entries.
    var listing by remember(place) { mutableStateOf<Listing?>(null) }
    var error by remember(place) { mutableStateOf<String?>(null) }
    // null means "pick for me": grid when more than half of it is media. The toggle
    // overrides that for this folder.
    var grid by remember(place) { mutableStateOf<Boolean?>(null) }
    // Not keyed on the place, so these survive moving to another folder.
    var refreshing by remember { mutableStateOf(false) }
    var previewing by remember { mutableStateOf<Entry?>(null) }

    // On failure `listing` keeps its last value and only `error` is set. On success the error is
    // cleared.
    suspend fun load() {
        try {
            // The listing is read off the main thread. Only the result is assigned back.
            listing = withContext(Dispatchers.IO) {
                OpenFolders.get(context, place.folder).list(place.dir)
            }
            error = null
        } catch (e: Exception) {
            error = describe(e)
        }
    }
    // Re-read whenever the place changes.
    // `listing` itself is not a key — that would fetch, get the result, change the key,
    // and fetch again, forever.
    LaunchedEffect(place) { load() }

    val entries = listing?.entries ?: emptyList()
    // Grid only when media is strictly more than half. With 4 of 6 entries media, 8 > 6 gives a
    // grid; with 3 of 6, 6 > 6 is false and it stays a list. An empty folder gives 0 > 0, a list.
    val isGrid = grid ?: (entries.count { Media.isMedia(it) } * 2 > entries.size)

    Screen(
        title = place.title,
        back = back,
        actions = {
            IconButton(onClick = { grid = !isGrid }) {
                // The icon shows the mode a tap switches to, not the current one.
                Icon(
                    painterResource(if (isGrid) R.drawable.ic_list else R.drawable.ic_grid),
                    contentDescription = if (isGrid) "List" else "Grid",
                )
            }
        },
    ) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // Same as the roots screen: the indicator spans the whole load.
                    refreshing = true
                    load()
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The order matters. An error is shown before the "loading" check, so a failed first
            // read shows the error, not a spinner forever. A failed refresh also hides the older
            // listing that is still held.
            when {
                error != null -> Error(error!!) { scope.launch { load() } }
                listing == null -> Loading()
                entries.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text("Nothing here", color = MaterialTheme.colorScheme.secondary)
                }
                isGrid -> LazyVerticalGrid(
                    GridCells.Adaptive(minSize = 108.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // A directory pushes a new Place built from the entry's object. A symlink is
                    // not followed, as in the list; every other kind goes to the preview.
                    items(entries) { entry ->
                        Cell(place.folder, entry, Modifier
                            .combinedClickable(enabled = entry.kind != EntryKind.SYMLINK, onClick = {
                                if (entry.kind == EntryKind.DIR)
                                    open(Place(place.folder, entry.`object`, entry.display))
                                else previewing = entry
                            })
                            .testTag("cell-${entry.display}"))
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(entries) { entry ->
                        EntryRow(
                            place = place,
                            entry = entry,
                            open = open,
                            onFile = { previewing = it },
                        )
                    }
                }
            }
        }
    }

    // The preview is drawn over the folder; setting `previewing` to null removes it.
    previewing?.let { entry ->
        Preview(place.folder, entry, close = { previewing = null })
    }
}

@Composable
internal fun Cell(folder: String, entry: Entry, modifier: Modifier) {
    // Non-media keeps the icon-in-a-tile look; media gets its own thumbnail.
    if (entry.kind != EntryKind.FILE || !Media.isMedia(entry)) {
        Column(
            modifier
                .aspectRatio(1f)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(painterResource(icon(entry)), contentDescription = null, modifier = Modifier.size(40.dp))
            Text(
                entry.display,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    // Thumbnails in the grid are kept square, like the icon tiles.
    Thumb(folder, entry, modifier.aspectRatio(1f))
}

/** The drawable for an entry's kind. */
private fun icon(e: Entry): Int = when {
    // Directory and symlink are checked before the media tests, so a folder whose name ends in a
    // video extension still shows as a folder.
    e.kind == EntryKind.DIR -> R.drawable.ic_folder
    e.kind == EntryKind.SYMLINK -> R.drawable.ic_link
    Media.isVideo(e) -> R.drawable.ic_movie
    Media.isImage(e) -> R.drawable.ic_image
    else -> R.drawable.ic_file
}

@Composable
internal fun EntryRow(place: Place, entry: Entry, open: (Place) -> Unit, onFile: (Entry) -> Unit) {
    val context = LocalContext.current
    ListItem(
        headlineContent = { Text(entry.display) },
        // A symlink is not followed, so there is nothing to open.
        modifier = Modifier
            .clickable(enabled = entry.kind != EntryKind.SYMLINK) {
                when {
                    entry.kind == EntryKind.DIR ->
                        open(Place(place.folder, entry.`object`, entry.display))
                    else -> onFile(entry)
                }
            }
            .testTag("entry-${entry.display}"),
        supportingContent = if (entry.kind == EntryKind.DIR) null
            else ({ Text(detail(context, entry)) }),
        leadingContent = {
            // Media gets a thumbnail, not an icon; everything else keeps its icon.
            if (Media.isMedia(entry)) Thumb(place.folder, entry, Modifier.size(44.dp))
            else Icon(painterResource(icon(entry)), contentDescription = null, modifier = Modifier.size(32.dp))
        },
    )
}


/** Size and modification time of a file, or where a symlink points. */
private fun detail(ctx: Context, e: Entry): String {
    // With no target known this reads just "link to ".
    if (e.kind == EntryKind.SYMLINK) return "link to " + (e.target ?: "")
    // A missing size is shown as zero bytes.
    val size = Formatter.formatShortFileSize(ctx, e.size?.toLong() ?: 0L)
    // Times are in seconds and DateUtils wants milliseconds, so 90 s becomes 90 000 ms.
    val date = DateUtils.formatDateTime(
        ctx,
        e.mtimeSec * 1000,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
    )
    return "$size, $date"
}

/**
 * A thumbnail for one media entry, from `Thumbnails`.
 *
 * The entry's icon shows while the thumbnail is fetched, and stays if there is none.
 */
@Composable
fun Thumb(folder: String, e: Entry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the revision: changed bytes get a new picture.
    val bitmap by produceState<Bitmap?>(null, e.revision) {
        // A null result leaves the icon in place for good.
        value = Thumbnails.image(context, folder, e)
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), Alignment.Center) {
        bitmap?.let { bmp ->
            Image(
                bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: Icon(
            painterResource(icon(e)),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Mark which tiles are video.
        if (Media.isVideo(e)) {
            Icon(
                painterResource(R.drawable.ic_play),
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp).size(20.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * One file, full screen: a video plays, a picture is shown to zoom, and anything else is
 * fetched and handed to another app. Closing cancels a fetch still running.
 */
@Composable
fun Preview(folder: String, e: Entry, close: () -> Unit) {
    val context = LocalContext.current
    var file by remember { mutableStateOf<File?>(null) }
    var image by remember { mutableStateOf<Bitmap?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableFloatStateOf(0f) }
    val fraction by progress
    // Shared with the fetch running on the IO thread, which reads it to stop early. Both ways of
    // closing set it before `close()`.
    val cancelled = remember { AtomicBoolean(false) }

    val video = Media.isVideo(e)

    // Keyed on the object, so the same entry is not fetched again on recomposition.
    LaunchedEffect(e.`object`) {
        // Video is streamed by the player, not fetched here.
        if (video) return@LaunchedEffect
        // Cancelled is caught on its own, so closing mid-fetch leaves no error behind.
        try {
            val f = withContext(Dispatchers.IO) {
                loadPreviewFile(context, folder, e, cancelled, progress)
            }
            // A picture that cannot be decoded leaves `image` null, so it is handed to another app
            // like any other file.
            if (Media.isImage(e)) {
                image = withContext(Dispatchers.IO) { decode(f) }
            }
            // Set after `image`, so a picture that decoded goes straight to the zoom view and
            // never shows "Open again".
            file = f
            // A picture is shown here; anything else goes to another app.
            if (image == null) {
                openWith(context, f, e.display)
            }
        } catch (c: CairnException.Cancelled) {
            // Closing asked for this.
        } catch (ex: Exception) {
            error = describe(ex)
        }
    }

    Dialog(
        onDismissRequest = { cancelled.set(true); close() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Video first, since it never sets `file` or `image`. Then a picture, then an error,
            // then a handed-off file, and otherwise the fetch is still running.
            when {
                video -> VideoPlayer(folder, e)
                image != null -> Zoomable(image!!)
                error != null -> Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Not opened", style = MaterialTheme.typography.titleMedium, color = Color.White)
                    Text(
                        error.orEmpty(),
                        color = Color.LightGray,
                        textAlign = TextAlign.Center,
                    )
                }
                // Already handed to another app once; offer it again.
                file != null -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(painterResource(R.drawable.ic_file), contentDescription = null, modifier = Modifier.size(64.dp), tint = Color.White)
                    Spacer(Modifier.size(16.dp))
                    Button(onClick = { openWith(context, file!!, e.display) }) {
                        Text("Open again")
                    }
                }
                else -> Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                    // Progress is read through a lambda, so each update of `fraction` redraws only
                    // the bar.
                    LinearProgressIndicator({ fraction }, modifier = Modifier.fillMaxWidth())
                }
            }
            // The dialog draws under the status bar, so the bar keeps clear of it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .background(Color(0x66000000))
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Set the flag first, so a fetch still running stops rather than finishing for a
                // closed dialog.
                IconButton(onClick = { cancelled.set(true); close() }) { Text("✕", color = Color.White) }
                Text(e.display, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Sharing is offered only once a copy exists.
                file?.let { f -> IconButton(onClick = { share(context, f, e.display) }) { Text("↗", color = Color.White) } }
            }
        }
    }
}

/** Decodes a picture, scaled down so its longer side is at most 4096 pixels; null if it cannot be decoded. */
internal fun decode(file: File): Bitmap? = runCatching {
    // Any failure to read or decode becomes null through runCatching, so the caller hands the file
    // to another app instead.
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { d, info, _ ->
        val max = maxOf(info.size.width, info.size.height)
        if (max > 4096) {
            // Scales both sides by one factor to keep the shape. For 8000×6000, f = 0.512, which
            // gives 4096×3072. A picture already at or under 4096 on its longer side decodes at
            // full size.
            val f = 4096f / max
            d.setTargetSize((info.size.width * f).toInt(), (info.size.height * f).toInt())
        }
    }
}.getOrNull()

/**
 * A picture that zooms (1x to 8x) and pans; a double tap resets it.
 */
@Composable
private fun Zoomable(bitmap: Bitmap) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    Image(
        bitmap.asImageBitmap(),
        contentDescription = null,
        // Tagged so tests can find the photo.
        modifier = Modifier
            .fillMaxSize()
            .testTag("photo")
            .pointerInput(Unit) {
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 8f)
                    // Back at 1x the offset is dropped, so an unzoomed picture always sits centred
                    // and cannot be dragged away.
                    offset = if (scale == 1f) Offset.Zero else offset + pan
                }
            }
            .pointerInput(Unit) {
                // Double-tap resets.
                detectTapGestures(onDoubleTap = { scale = 1f; offset = Offset.Zero })
            }
            .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Plays a video in a `VideoView` from the address and headers of an [HttpRequest].
 */
@Composable
private fun VideoPlayer(folder: String, entry: Entry) {
    val context = LocalContext.current
    // Keyed on the revision.
    val request by produceState<HttpRequest?>(null, entry.revision) {
        value = withContext(Dispatchers.IO) { loadVideoRequest(context, folder, entry) }
    }
    val current = request
    // A spinner shows until the request exists, since the player cannot start without its address.
    if (current == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // The view is created once from the request. Releasing it stops playback, so leaving the
    // preview stops the stream.
    AndroidView(
        modifier = Modifier.fillMaxSize().testTag("video"),
        factory = { ctx ->
            VideoView(ctx).apply {
                val controller = MediaController(ctx)
                controller.setAnchorView(this)
                setMediaController(controller)
                // Headers from the request go with every load of the address.
                setVideoURI(Uri.parse(current.url), current.headers.associate { it.name to it.value })
                // Playback begins on its own once the stream is prepared.
                setOnPreparedListener { start() }
            }
        },
        onRelease = { view -> view.stopPlayback() },
    )
}

/** The MIME type for a name's extension, or octet-stream when there is none known. */
private fun mime(name: String): String {
    // With no dot the extension is "", which maps to octet-stream. The extension is lowercased
    // first, so "Photo.JPG" looks up "jpg".
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
}

/**
 * The authority is the package name plus ".files". FileProvider throws if no provider with that
 * authority covers this file.
 */
private fun uri(ctx: Context, file: File): Uri =
    FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)

private fun openWith(ctx: Context, file: File, name: String) {
    // ACTION_VIEW through a chooser, with read access to the file granted.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri(ctx, file), mime(name))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // With no app able to view the type, a message is shown instead of letting the exception end
    // the app.
    try {
        ctx.startActivity(Intent.createChooser(intent, name))
    } catch (e: ActivityNotFoundException) {
        Model.message = "No app on this phone opens $name"
    }
}

/** Passes the file on through the share sheet, only when the user asks. */
private fun share(ctx: Context, file: File, name: String) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType(mime(name))
        .putExtra(Intent.EXTRA_STREAM, uri(ctx, file) as Parcelable)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(intent, name))
}
