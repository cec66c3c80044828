/*
 * Gives the key of the folder at a list index.
 */
package storage.cairn.android

import uniffi.cairn_mobile.FolderInfo

internal class FolderKeyMapper2(
    private val key: (FolderInfo) -> Any?,
    private val items: List<FolderInfo>,
) : (Int) -> Any? by { key(items[it]) }
