/*
 * Groups a directory entry, its step path, its child entries and an access string.
 */
package uniffi.cairn_mobile

data class Listing (
    var `dir`: Entry, 
    var `path`: List<Step>, 
    var `entries`: List<Entry>, 
    var `access`: kotlin.String, 
) {
    companion object
}
