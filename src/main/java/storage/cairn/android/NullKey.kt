package storage.cairn.android

/** Default key for the folder items: none. */
internal object NullKey : (Any?) -> Any? by { null }
