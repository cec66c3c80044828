package storage.cairn.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uniffi.cairn_mobile.FolderInfo

/** Body for section "Folders": one row per folder with its checkbox,
 * labelled by the folder's name or, without one, by the folder itself. */
@Composable
internal fun LazyItemScope.FolderItemContent(
    items: List<FolderInfo>,
    index: Int,
) {
    val info = items[index]
    // remember(info) keeps one handler per folder entry and builds a new one only when info
    // changes.
    Toggle(
        text = info.name ?: info.folder,
        checked = info.folder in Model.filesFolders,
        tag = "files-${info.folder}",
        onChange = remember(info) { FolderToggleHandler(info) },
    )
}

/** Switches the folder into Files, or back out. */
internal class FolderToggleHandler(private val info: FolderInfo) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) = Model.showInFiles(info.folder, on)
}
