package uniffi.cairn_mobile

/**
 * One object in a folder. name holds the raw name bytes and display its printable form (utf8
 * says whether the two agree); size is null where the kind has none, target is a link's target.
 */
data class Entry (
    var `object`: kotlin.String, 
    var `revision`: kotlin.String, 
    var `kind`: EntryKind, 
    var `name`: kotlin.ByteArray, 
    var `display`: kotlin.String, 
    var `utf8`: kotlin.Boolean, 
    var `size`: kotlin.ULong?, 
    var `mtimeSec`: kotlin.Long, 
    var `mtimeNsec`: kotlin.UInt, 
    var `mode`: kotlin.UInt, 
    var `target`: kotlin.String?
) {
    companion object
}
