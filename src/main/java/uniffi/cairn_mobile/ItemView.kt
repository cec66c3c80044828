/*
 * Holds one entry together with its step path and an access string.
 */
package uniffi.cairn_mobile

data class ItemView (
    var `item`: Entry, 
    var `path`: List<Step>, 
    var `access`: kotlin.String, 
) {
    companion object
}
