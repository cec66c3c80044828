package storage.cairn.android

import uniffi.cairn_mobile.FolderInfo

/** Keys for the folder items, looked up by index. */
internal class FolderKeyMapper(
    private val key: (FolderInfo) -> Any?,
    private val items: List<FolderInfo>,
) : (Int) -> Any? by { key(items[it]) }
