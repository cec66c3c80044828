package storage.cairn.android

/** Default content type for the folder items: none. */
internal object NullContentType : (Any?) -> Any? by { null }
