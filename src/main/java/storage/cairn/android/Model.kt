package storage.cairn.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.cairn_mobile.CairnException
import uniffi.cairn_mobile.FolderInfo
import uniffi.cairn_mobile.Session
import uniffi.cairn_mobile.SkippedEntry
import uniffi.cairn_mobile.Store
import uniffi.cairn_mobile.Upload
import uniffi.cairn_mobile.UploadStats
import uniffi.cairn_mobile.newDeviceId

/**
 * The app's single source of truth. Compose rebuilds itself from the snapshot
 * state read here, so mutating a `var` is all it takes to update the whole UI.
 */
object Model {
    internal lateinit var app: Context
    private var started = false

    /** Long-lived work that outlives any one screen. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Account: who this phone is backed up as, and the folders it could write to.
    var account by mutableStateOf<Account?>(null)
    var folders by mutableStateOf(listOf<FolderInfo>())

    // What gets backed up, and from where.
    var backup by mutableStateOf(Backup())

    // What is queued, failed, and done.
    var stats by mutableStateOf(UploadStats(0u, 0u, 0u, 0u, 0u))
    var failed by mutableStateOf(listOf<Upload>())
    var recent by mutableStateOf(listOf<Upload>())
    var skipped by mutableStateOf(listOf<SkippedEntry>())

    /** Folders the user has switched into Files. */
    var filesFolders by mutableStateOf(listOf<String>())

    /** Where Browse starts: the root of each folder switched into Files. */
    val places: List<Place> get() = filesFolders.map { Place(it, "root", title(it)) }

    /** Re-reads the folders behind [places]. */
    suspend fun refreshPlaces() = loadFolders()

    /** A one-line error from the last thing that went wrong, for the UI to show. */
    var message by mutableStateOf<String?>(null)

    /** Whether an upload loop is running right now, and what it last said. */
    var uploading by mutableStateOf(false)
    var uploadNote by mutableStateOf<String?>(null)

    /** The device's media folders, for the "What to back up" picker. */
    var mediaFolders by mutableStateOf(listOf<MediaFolder>())

    /**
     * Whether [HeldBack] reports the app as exempt. Read when the app comes to
     * the foreground.
     */
    var exempt by mutableStateOf(true)

    /** See [HeldBack.lastBegan] and [HeldBack.since]. */
    var lastBegan by mutableStateOf<Long?>(null)
    var heldSince by mutableStateOf<Long?>(null)

    /**
     * Sign in to a server.
     *
     * On failure this throws rather than setting [message].
     */
    suspend fun signIn(server: String, token: String, deviceName: String) {
        // The device id is reused from the store when present, so signing in again keeps the same
        // id.
        val store = store()
        val url = server.trim()
        val apiToken = token.trim()
        val deviceId = store.getText("device") ?: newDeviceId()
        val allowInsecure = url.startsWith("http://")

        // me() tells us whose token it is.
        val identity = withContext(Dispatchers.IO) {
            Session(url, apiToken, deviceId, deviceName, allowInsecure).me()
        }

        withContext(Dispatchers.IO) {
            store.setText("device", deviceId)
            Vault.save(store, apiToken)
        }

        val acct = Account(url, deviceId, deviceName.trim(), identity.user, allowInsecure)
        acct.save(store)
        Folders.save(store, identity.folders)

        account = acct
        folders = identity.folders

        // Default the destination to a folder the token can actually write to,
        // so a read-only grant cannot quietly send uploads nowhere.
        if (backup.folder.isEmpty()) {
            // Picks the first folder whose access is anything other than "read".
            identity.folders.firstOrNull { it.access != "read" }?.let { f ->
                backup = backup.copy(folder = f.folder, path = "Photos/${acct.deviceName}")
                backup.save(store)
            }
        }

        // Show the first folder in Files straight away.
        if (filesFolders.isEmpty()) {
            identity.folders.firstOrNull()?.let { showInFiles(it.folder, true) }
        }

        Documents.rootsChanged(app)
    }

    /** Forget everything and wind any running upload down first. */
    suspend fun signOut() {
        // The uploader is stopped and background work cancelled before the store is wiped, so
        // nothing writes into it afterwards.
        stopBackup()
        Background.cancelAll(app)
        withContext(Dispatchers.IO) {
            val store = store()
            store.forgetAll()
            Vault.delete(store)
            Cache.clear(app)
        }
        OpenFolders.forget()
        Documents.forget()
        account = null
        folders = emptyList()
        backup = Backup()
        filesFolders = emptyList()
        Documents.rootsChanged(app)
        // Reloads the queue figures from the now empty store.
        refresh()
    }

    /** Re-read which folders the token can see. */
    suspend fun loadFolders() {
        if (account == null) return
        try {
            val got = withContext(Dispatchers.IO) { Cairn.session(app).me().folders }
            folders = got
            Folders.save(store(), got)
        } catch (e: Exception) {
            message = describe(e)
        }
    }

    /** Whether the server left [path] of [folder], or a folder above it, off this phone. */
    fun excluded(folder: String, path: String): Boolean =
        skipped.any { it.folder == folder && (it.`object` == path || path.startsWith(it.`object` + "/")) }

    /** The settings with their destination moved to [folder]. */
    fun changingFolder(b: Backup, folder: String): Backup = b.copy(folder = folder)

    /** Shares the signed-in server's address through the share sheet, started from [context]. */
    fun shareDevice(context: Context = app) {
        val server = account?.server ?: return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, server)
        context.startActivity(Intent.createChooser(send, "Cairn").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Resolve a folder slug to something a person recognises. */
    fun title(folder: String): String =
        folders.firstOrNull { it.folder == folder }?.name ?: folder

    /** Re-read the queue. */
    fun refresh() {
        scope.launch {
            val got = withContext(Dispatchers.IO) {
                runCatching {
                    val store = store()
                    // The order of this list must match the indexes and casts below.
                    listOf(
                        store.stats(),
                        store.failed(200u),
                        store.recent(30u),
                        store.skipped(),
                        HeldBack.lastBegan(store),
                        HeldBack.since(store),
                    )
                }.getOrNull()
            } ?: return@launch
            stats = got[0] as UploadStats
            @Suppress("UNCHECKED_CAST")
            failed = got[1] as List<Upload>
            @Suppress("UNCHECKED_CAST")
            recent = got[2] as List<Upload>
            @Suppress("UNCHECKED_CAST")
            skipped = got[3] as List<SkippedEntry>
            lastBegan = got[4] as Long?
            heldSince = got[5] as Long?
        }
    }

    /** No-ops before [init]. */
    fun shown() {
        if (started) HeldBack.shown(app)
    }

    /** No-ops before [init]. */
    fun left() {
        if (started) HeldBack.left(app)
    }

    /**
     * Called on every foreground, for everything that can change while we are not
     * looking: whether [exempt] has changed, what the queue holds, and whether
     * there is work to start.
     */
    fun opened() {
        // Without init, app is not set yet, so nothing here may run.
        if (!started) return
        exempt = HeldBack.exempt(app)
        refresh()
        loadMediaFolders()
        // Start an upload pass straight away rather than waiting on the schedule.
        if (account != null && backup.enabled) {
            Background.schedule(app)
            // mayRun is only worked out here, so a pass started from the foreground respects the
            // Wi-Fi only setting.
            scope.launch { Uploader.run(app, send = mayRun()) }
        }
    }

    /** False when the backup is Wi-Fi only and the active network is metered. */
    private fun mayRun(): Boolean {
        if (!backup.wifiOnly) return true
        val cm = app.getSystemService(ConnectivityManager::class.java)
        return !cm.isActiveNetworkMetered
    }

    /** Scan the device's media folders, for the source picker. */
    fun loadMediaFolders() {
        if (!started) return
        scope.launch {
            mediaFolders = withContext(Dispatchers.IO) {
                runCatching { MediaLibrary.folders(app) }.getOrDefault(emptyList())
            }
        }
    }

    /**
     * Begin backing up. Throws if the media library is not authorized.
     *
     * @param b the settings to start with.
     */
    suspend fun startBackup(b: Backup) {
        if (!MediaLibrary.authorized(app)) {
            throw CairnException.Failed(
                "Cairn needs access to all photos and videos, and to where they were taken, to back them up: allow it in the app's permissions",
            )
        }

        // Stamp the start time.
        val next = b.copy(enabled = true, since = System.currentTimeMillis() / 1000)
        withContext(Dispatchers.IO) {
            val store = store()
            // Settings are saved and the library restarted before the uploader runs, so it scans
            // with the new scope.
            next.save(store)
            MediaLibrary.restart(store)
            HeldBack.forget(store)
        }
        backup = next
        Background.schedule(app, replace = true)
        scope.launch { Uploader.run(app) }
    }

    /** Change settings while running, and reschedule background work for them. */
    fun saveBackup(b: Backup) {
        backup = b
        b.save(store())
        Background.schedule(app, replace = true)
    }

    /**
     * Change which photos to back up while running.
     *
     * Widening the scope restarts the media library and runs the uploader;
     * narrowing it forgets entries that are no longer wanted.
     */
    fun saveWhich(b: Backup) {
        // Both directions must be compared against the old settings before they are overwritten.
        // Either, both or neither may be true.
        val wasWidening = backup.widenedTo(b)
        val narrowed = b.widenedTo(backup)
        backup = b
        val store = store()
        b.save(store)
        // While backup is off, the choice is only saved.
        if (!b.enabled) return
        if (wasWidening) {
            MediaLibrary.restart(store)
        }
        scope.launch {
            if (narrowed) {
                withContext(Dispatchers.IO) {
                    // This uses the settings as reloaded from the store. A failure is ignored and
                    // leaves the extra entries in place.
                    runCatching { MediaLibrary.forgetUnwanted(app, store, Backup.load(store)) }
                }
            }
            if (wasWidening) Uploader.run(app, send = mayRun())
            else refresh()
        }
    }

    /** Turn the backup off and stop the uploader. */
    fun stopBackup() {
        // The disabled settings are saved before the uploader stops, so a restart does not resume
        // the backup.
        val off = backup.copy(enabled = false)
        off.save(store())
        HeldBack.forget(store())
        backup = off
        Uploader.stop()
        Background.schedule(app)
    }

    /** Start an upload pass now. */
    fun uploadNow() = Background.uploadNow(app)

    /** Put one failed upload back in the queue. */
    fun retry(u: Upload) {
        runCatching { store().retry(u.id) }
        refresh()
        Background.uploadNow(app)
    }

    /** Put every failed upload back in the queue. */
    fun retryAll() {
        // Each retry is tried separately, so one failure does not stop the rest.
        failed.forEach { runCatching { store().retry(it.id) } }
        refresh()
        Background.uploadNow(app)
    }

    /**
     * Switch a folder into the Files app, or back out of it.
     *
     * Notifies the roots either way.
     */
    fun showInFiles(folder: String, on: Boolean) {
        // distinct() keeps a folder from being listed twice when it is switched on again.
        filesFolders = if (on) (filesFolders + folder).distinct() else filesFolders - folder
        FilesFolders.save(store(), filesFolders)
        Documents.rootsChanged(app)
    }

    internal fun store(): Store = Cairn.store(app)

    fun init(context: Context) {
        // Repeat calls do nothing, so the collectors below are never launched twice.
        if (started) return
        started = true
        // The application context is kept rather than an activity, because this object outlives
        // every screen.
        app = context.applicationContext

        val store = store()
        account = Account.load(store)
        backup = Backup.load(store)
        folders = Folders.load(store)
        filesFolders = FilesFolders.load(store)

        scope.launch { Uploader.changed.collect { refresh() } }
        scope.launch {
            Uploader.uploading.collect { running ->
                uploading = running
                // When a pass ends, the media folders are rescanned, since their counts may have
                // changed.
                if (!running) loadMediaFolders()
            }
        }
        scope.launch { Uploader.note.collect { uploadNote = it } }
    }
}
