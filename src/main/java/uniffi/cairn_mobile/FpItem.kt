package uniffi.cairn_mobile

/**
 * One item as a file provider shows it. contentVersion and metadataVersion are opaque bytes that
 * change when the content or the metadata changes.
 */
data class FpItem (
    var `identifier`: kotlin.String, 
    var `parent`: kotlin.String, 
    var `filename`: kotlin.String, 
    var `isDir`: kotlin.Boolean, 
    var `size`: kotlin.ULong, 
    var `mtimeSec`: kotlin.Long, 
    var `mtimeNsec`: kotlin.UInt, 
    var `mode`: kotlin.UInt, 
    var `contentVersion`: kotlin.ByteArray, 
    var `metadataVersion`: kotlin.ByteArray, 
    var `writable`: kotlin.Boolean
) {
    companion object
}
