package storage.cairn.android

/** Default content type for the folder items: none. */
internal object NullKey : (Any?) -> Any? by { null }
