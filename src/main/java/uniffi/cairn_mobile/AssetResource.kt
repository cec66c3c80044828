package uniffi.cairn_mobile

/**
 * One resource of a media asset to plan an upload for. createdSec/createdNsec is the creation
 * time, utcOffset the local offset from UTC in seconds at that time.
 */
data class AssetResource (
    var `asset`: kotlin.String, 
    var `kind`: kotlin.Int, 
    var `idx`: kotlin.UInt, 
    var `originalName`: kotlin.String, 
    var `createdSec`: kotlin.Long, 
    var `createdNsec`: kotlin.UInt, 
    var `utcOffset`: kotlin.Int
) {
    companion object
}
