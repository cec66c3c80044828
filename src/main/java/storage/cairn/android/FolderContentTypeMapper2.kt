/*
 * Returns the content type of the folder at the given list index.
 */
package storage.cairn.android

import uniffi.cairn_mobile.FolderInfo

internal class FolderContentTypeMapper2(
    private val contentType: (FolderInfo) -> Any?,
    private val items: List<FolderInfo>,
) : (Int) -> Any? by { contentType(items[it]) }
