/*
 * Looks up the entry at a list index and returns contentType for it; an index outside items
 * throws.
 */
package storage.cairn.android

import uniffi.cairn_mobile.Entry

internal class ListContentTypeFunction(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
