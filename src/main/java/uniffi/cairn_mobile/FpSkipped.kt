package uniffi.cairn_mobile

/**
 * An object a file-provider listing leaves out, and why.
 */
data class FpSkipped (
    var `object`: kotlin.String, 
    var `display`: kotlin.String, 
    var `reason`: kotlin.String
) {
    companion object
}
