/*
 * A key function that ignores its entry and returns null for every one.
 */
package storage.cairn.android

import uniffi.cairn_mobile.Entry

internal val ListNullKey: (Entry) -> Nothing? = { null }
