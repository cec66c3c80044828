package storage.cairn.android

import android.content.Context
import android.provider.DocumentsContract
import java.io.File
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import uniffi.cairn_mobile.AssetResource
import uniffi.cairn_mobile.Destination
import uniffi.cairn_mobile.NameStyle
import uniffi.cairn_mobile.Store
import uniffi.cairn_mobile.Upload

/**
 * Files the user adds through the documents provider: each is copied into the app's own storage and
 * then queued for upload.
 */
object Added {

  /** The resource kind recorded for an added file. */
  const val KIND = 0

  /**
   * Marks the asset references of added files. isAdded and file(u) rely on this prefix, and
   * file(u) strips it to get back the id.
   */
  private const val PREFIX = "added:"

  private data class Pending(
      val folder: String,
      val path: String,
      val name: String,
      /** The documentId of the folder's shelf, to tell once the upload lands. */
      val parentDoc: String,
  )

  /**
   * Held only in memory, so a restart forgets copies in progress. Their files are then left for
   * sweep to remove once they are a day old.
   */
  private val pending = ConcurrentHashMap<String, Pending>()

  /** Whether [u] uploads an added file. */
  fun isAdded(u: Upload): Boolean = u.asset.startsWith(PREFIX)

  /** The asset reference recorded for a queued file. */
  fun asset(id: String): String = PREFIX + id

  private fun dir(context: Context): File = File(context.filesDir, "added").also(File::mkdirs)

  fun file(context: Context, id: String): File = File(dir(context), id)

  fun file(context: Context, u: Upload): File = file(context, u.asset.removePrefix(PREFIX))

  /**
   * Reserve a file to copy an added document into, and remember where it goes until [written] or
   * [abandoned]. Returns the new file's id.
   */
  fun create(context: Context, folder: String, path: String, name: String, parentDoc: String): String {
    val id = UUID.randomUUID().toString()
    // The empty placeholder exists from the moment the id is handed out, before any bytes are
    // copied.
    file(context, id).createNewFile()
    pending[id] = Pending(folder, path, name, parentDoc)
    return id
  }

  /** The display name of a file whose copy is still in progress, or null. */
  fun name(id: String): String? = pending[id]?.name

  /** Queue a copied upload. Called once the copy has ended and left the file at its final length. */
  fun written(context: Context, id: String) {
    // Only the first of written or abandoned finds the entry, so a repeated call never queues the
    // file twice.
    val p = pending.remove(id) ?: return
    val store = Cairn.store(context)
    // lastModified gives 0 when it cannot read the time, so the current time is used instead.
    val modified = file(context, id).lastModified().takeIf { it > 0 } ?: System.currentTimeMillis()
    // Stored in the Store rather than in memory, so done can still refresh the folder after a
    // restart.
    store.setText("added.parent.$id", p.parentDoc)
    // Splits milliseconds into seconds and nanoseconds, e.g. 1234567 ms gives 1234 s and 567000000
    // ns. floorDiv and floorMod keep the nanoseconds positive for times before 1970: -1 ms gives
    // -1 s and 999000000 ns.
    store.plan(
        Destination(p.folder, p.path, NameStyle.ORIGINAL, false),
        listOf(
            AssetResource(
                asset = asset(id),
                kind = KIND,
                idx = 0u,
                originalName = p.name,
                createdSec = Math.floorDiv(modified, 1000L),
                createdNsec = (Math.floorMod(modified, 1000L) * 1_000_000).toUInt(),
                // The file's own timezone is not known; use the phone's.
                utcOffset = TimeZone.getDefault().getOffset(modified) / 1000,
            )
        ),
    )
    Background.sendAdded(context)
  }

  /** The copy failed. Drop the placeholder so a half-written file is never uploaded. */
  fun abandoned(context: Context, id: String) {
    pending.remove(id)
    file(context, id).delete()
  }

  /** A queued file has committed. Drop the copy and tell the folder's shelf to refresh. */
  fun done(context: Context, store: Store, u: Upload) {
    val id = u.asset.removePrefix(PREFIX)
    file(context, id).delete()
    val parent = store.getText("added.parent.$id") ?: return
    context.contentResolver.notifyChange(
        DocumentsContract.buildChildDocumentsUri(Documents.AUTHORITY, parent),
        null,
    )
  }

  /** Delete copies older than a day that are neither being written nor referenced by a queued upload. */
  fun sweep(context: Context, store: Store) {
    val day = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
    val reachable = dir(context).listFiles().orEmpty()
    for (f in reachable) {
      // Age alone is not enough, because a copy still in progress is kept even if its file is old.
      if (f.lastModified() < day && !pending.containsKey(f.name)) {
        // Deleted only when no queued upload still refers to the copy.
        if (store.byResource(asset(f.name), KIND, 0u) == null) f.delete()
      }
    }
  }
}
