/*
 * Holds five unsigned 64-bit counters named after the UploadState values.
 */
package uniffi.cairn_mobile

data class UploadStats (
    var `planned`: kotlin.ULong, 
    var `sent`: kotlin.ULong, 
    var `done`: kotlin.ULong, 
    var `failed`: kotlin.ULong, 
    var `skipped`: kotlin.ULong
) {
    companion object
}
