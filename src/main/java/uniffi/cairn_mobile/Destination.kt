/*
 * Holds a mutable destination: folder, path, naming style and a subfolders flag.
 */
package uniffi.cairn_mobile

data class Destination (
    var `folder`: kotlin.String, 
    var `path`: kotlin.String, 
    var `style`: NameStyle, 
    var `subfolders`: kotlin.Boolean
) {
    companion object
}
