package storage.cairn.android

import org.json.JSONArray
import uniffi.cairn_mobile.Store

/**
 * Folder ids remembered for the Files pane, stored as a JSON array.
 */
object FilesFolders {
  private const val KEY = "files.folders"

  fun load(store: Store): List<String> =
    runCatching {
      val json = store.getText(KEY) ?: return@runCatching emptyList()
      val array = JSONArray(json)
      List(array.length()) { array.getString(it) }
    }.getOrDefault(emptyList())

  fun save(store: Store, folders: List<String>) {
    store.setText(KEY, JSONArray(folders).toString())
  }
}
