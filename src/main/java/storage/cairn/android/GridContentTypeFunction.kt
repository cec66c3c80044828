package storage.cairn.android

import uniffi.cairn_mobile.Entry

/** Resolves the content type of the grid entry at a given index. */
internal class GridContentTypeFunction(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {
    /**
     * Index must be valid for the list the grid was given.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
