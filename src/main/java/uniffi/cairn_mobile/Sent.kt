/*
 * Bundles object, revision and name strings with an unsigned 64-bit seq and an existed flag.
 */
package uniffi.cairn_mobile

data class Sent (
    var `object`: kotlin.String, 
    var `revision`: kotlin.String, 
    var `seq`: kotlin.ULong, 
    var `name`: kotlin.String, 
    var `existed`: kotlin.Boolean, 
) {
    companion object
}
