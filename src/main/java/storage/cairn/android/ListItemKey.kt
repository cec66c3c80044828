/*
 * Turns a list index into a key by applying key to items[index].
 */
package storage.cairn.android

import uniffi.cairn_mobile.Entry

internal class ListItemKey(
    private val key: (Entry) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
