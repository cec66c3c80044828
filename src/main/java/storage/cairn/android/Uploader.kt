package storage.cairn.android

import android.content.Context
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.cairn_mobile.Folder
import uniffi.cairn_mobile.Store
import uniffi.cairn_mobile.Upload
import uniffi.cairn_mobile.UploadState

/**
 * The phone's upload path: everything that sends anything calls [run], and
 * only one run goes at a time.
 */
object Uploader {
    private val mutex = Mutex()

    /** Set by [stop]; the running loop checks it between photos. */
    @Volatile
    private var stopping = false

    /** Is something sending right now, on anyone's behalf? */
    val uploading = MutableStateFlow(false)

    /** What went wrong, where someone can see it. */
    val note = MutableStateFlow<String?>(null)

    /** Ticks whenever the queue may have changed. */
    val changed = MutableStateFlow(0L)

    fun stop() {
        stopping = true
    }

    /**
     * Looks for new photos when backup is on, then drains the queue unless
     * [send] is false.
     */
    suspend fun run(
        context: Context,
        stop: () -> Boolean = { false },
        send: Boolean = true,
        progress: ((done: Int, planned: Int) -> Unit)? = null,
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // This is cleared only once the lock is held, so a stop() made before this run began
            // does not end it.
            stopping = false
            uploading.value = true
            try {
                body(context.applicationContext, stop = { stopping || stop() }, progress = progress, sends = send)
            } catch (e: Exception) {
                note.value = describe(e)
            } finally {
                uploading.value = false
                // This ticks on every exit, including failures, so watchers re-read the queue.
                changed.value++
            }
        }
    }

    private fun body(
        context: Context,
        stop: () -> Boolean,
        progress: ((Int, Int) -> Unit)?,
        sends: Boolean,
    ) {
        // Nothing signed in: nothing to do.
        val store = Cairn.store(context)
        val account = Account.load(store) ?: return

        Added.sweep(context, store)

        val backup = Backup.load(store)
        if (backup.enabled) {
            HeldBack.looking(context)
            note.value = "Looking for new photos"
            // Each call queues one page; stopping before the walk ends ends the run.
            var added: Boolean
            // queueNew returns false once the walk is done. If stop() ends the loop while added is
            // still true, the walk is unfinished and the run returns without sending, clearing the
            // looking note.
            do {
                added = MediaLibrary.queueNew(context, store)
                if (!added) break
                changed.value++
            } while (!stop())
            if (added) {
                note.value = null
                return
            }
            val s = store.stats()
            // The flag is true when anything is planned or already sent.
            HeldBack.looked(store, s.planned + s.sent > 0u)
            changed.value++
        }

        if (!sends) {
            note.value = null
            return
        }

        val session = account.session(store)
        val folders = mutableMapOf<String, Folder>()
        // Ids whose send returned false are skipped for the rest of this run, since the queue is
        // re-read every round.
        val unsendable = mutableSetOf<Long>()

        var done = 0
        // Leftover copies from an earlier run.
        File(context.cacheDir, "upload").deleteRecursively()
        while (!stop()) {
            // The queue is re-read each round; photos that could not be sent this run are left out.
            val batch = store.pending(LIVE).filter { it.id !in unsendable && (backup.enabled || Added.isAdded(it)) }.take(BATCH)
            if (batch.isEmpty()) break
            val stats = store.stats()
            // For example, with 20 done, 30 planned and 0 sent, the total is 50.
            val planned = done + (stats.planned + stats.sent).toInt()
            for (u in batch) {
                if (stop()) break
                note.value = "Sending ${u.originalName}"
                progress?.invoke(done, planned)

                // One folder handle per folder name is opened per run and reused across rounds.
                val folder = folders.getOrPut(u.folder) { session.folder(u.folder) }
                if (!send(context, store, u, folder, stop)) unsendable.add(u.id)
                // This counts attempts, including photos that were not settled.
                done++
                changed.value++
            }
        }
        note.value = null
    }

    /**
     * One photo to the relay. Returns whether it is settled, so that the run
     * need not try it again.
     */
    private fun send(context: Context, store: Store, u: Upload, folder: Folder, stop: () -> Boolean): Boolean {
        val file: File
        // Only a copy made here is removed afterwards; an added photo's own file stays.
        val temp: File?
        if (Added.isAdded(u)) {
            file = Added.file(context, u)
            if (!file.exists()) {
                store.skip(u.id, "its bytes were not kept on the phone: add it again")
                return true
            }
            temp = null
        } else {
            val uri = MediaLibrary.uri(u)
            if (uri == null) {
                store.skip(u.id, "it is not a photo or video of this phone")
                return true
            }
            val taken = MediaLibrary.folderOf(context, uri)
            if (taken == null) {
                store.skip(u.id, "it was deleted from the phone before it was sent")
                return true
            }
            // If backup no longer wants that folder, the photo is settled by dropping it. When
            // forget returns false, it is sent as usual.
            if (!Backup.load(store).wants(taken) && store.forget(u.id)) return true
            val dir = File(context.cacheDir, "upload")
            dir.mkdirs()
            // The random suffix keeps each attempt's copy name distinct.
            file = File(dir, "${u.id}-${UUID.randomUUID()}")
            try {
                // setRequireOriginal asks for unredacted bytes, which the media library refuses
                // with UnsupportedOperationException without media-location access.
                context.contentResolver.openInputStream(MediaStore.setRequireOriginal(uri)).use { stream ->
                    if (stream == null) throw IOException("MediaStore gave no bytes")
                    FileOutputStream(file).use { stream.copyTo(it, 1024 * 1024) }
                }
            } catch (e: UnsupportedOperationException) {
                file.delete()
                store.notAnswered(
                    u.id,
                    "Cairn needs access to where photos were taken, so as to send them whole: allow it in the app's permissions",
                )
                // Not settled, so the run skips it from now on, but it stays queued for a later
                // run.
                return false
            } catch (e: Exception) {
                file.delete()
                store.notAnswered(u.id, "the phone could not give its bytes: ${describe(e)}")
                return false
            }
            temp = file
        }
        return try {
            val applied = store.uploadNow(u.id, folder, file.path, Watch(stop))
            if (Added.isAdded(applied) && applied.state == UploadState.DONE) Added.done(context, store, applied)
            // Both DONE and FAILED are final; any other state is tried again next run.
            applied.state == UploadState.DONE || applied.state == UploadState.FAILED
        } catch (e: Exception) {
            // Stays in the queue for the next run.
            note.value = describe(e)
            false
        } finally {
            temp?.delete()
        }
    }

    private const val LIVE = 1_000u // how much of the queue each round reads
    private const val BATCH = 50 // how many photos each round sends
}
