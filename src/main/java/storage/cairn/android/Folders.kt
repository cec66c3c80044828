/*
 * Turns a list of FolderInfo into a JSON array of objects with folder, name and access fields,
 * stored as text under one key, and reads it back in the same shape.
 */
package storage.cairn.android

import org.json.JSONArray
import org.json.JSONObject
import uniffi.cairn_mobile.FolderInfo
import uniffi.cairn_mobile.Store

/** The folder list, persisted in the store as JSON. */
object Folders {
  private const val KEY = "folders"

  fun save(store: Store, folders: List<FolderInfo>) {
    val array = JSONArray()
    for (folder in folders) {
      // A null name goes in as JSON null, which load turns back into null.
      array.put(
        JSONObject()
          .put("folder", folder.folder)
          .put("name", folder.name ?: JSONObject.NULL)
          .put("access", folder.access),
      )
    }
    store.setText(KEY, array.toString())
  }

  /**
   * A missing key, malformed JSON or a missing field gives an empty list instead of an error.
   */
  fun load(store: Store): List<FolderInfo> =
    runCatching {
      val json = store.getText(KEY) ?: return@runCatching emptyList()
      val array = JSONArray(json)
      List(array.length()) { index ->
        val each = array.getJSONObject(index)
        FolderInfo(
          folder = each.getString("folder"),
          name = if (each.isNull("name")) null else each.getString("name"),
          access = each.getString("access"),
        )
      }
    }.getOrDefault(emptyList())
}
