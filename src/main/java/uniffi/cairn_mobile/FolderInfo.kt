package uniffi.cairn_mobile

/**
 * A folder together with its optional name and access level.
 */
data class FolderInfo (
    var `folder`: kotlin.String, 
    var `name`: kotlin.String?, 
    var `access`: kotlin.String
) {
    /**
     * Empty, but it gives extension functions a FolderInfo.Companion to attach to.
     */
    companion object
}
