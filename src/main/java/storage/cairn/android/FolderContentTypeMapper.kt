/*
 * Turns a per-folder content-type function into a lookup by list index.
 */
package storage.cairn.android

import uniffi.cairn_mobile.FolderInfo

internal class FolderContentTypeMapper(
    private val contentType: (FolderInfo) -> Any?,
    private val items: List<FolderInfo>,
) : (Int) -> Any? by { contentType(items[it]) }
