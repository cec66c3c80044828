/*
 * Pairs a user string with a list of folder infos.
 */
package uniffi.cairn_mobile

data class Me (
    var `user`: kotlin.String, 
    var `folders`: List<FolderInfo>, 
) {
    companion object
}
