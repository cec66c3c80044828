/*
 * Holds one upload record as a mutable data class, with its progress tracked in an UploadState
 * value and several nullable fields (job, error, name, seq, doneObject) that may be absent.
 */
package uniffi.cairn_mobile

data class Upload (
    var `id`: kotlin.Long, 
    var `asset`: kotlin.String, 
    var `kind`: kotlin.Int, 
    var `idx`: kotlin.UInt, 
    var `originalName`: kotlin.String, 
    var `folder`: kotlin.String, 
    var `path`: kotlin.String, 
    var `object`: kotlin.String, 
    var `revision`: kotlin.String, 
    var `state`: UploadState, 
    var `job`: kotlin.String?, 
    var `tries`: kotlin.UInt, 
    var `error`: kotlin.String?, 
    var `name`: kotlin.String?, 
    var `seq`: kotlin.ULong?, 
    var `doneObject`: kotlin.String?
) {
    companion object
}
