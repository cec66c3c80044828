package uniffi.cairn_mobile

/**
 * Names are backtick-quoted so parameters like `object` can use Kotlin keywords. waitForHead is
 * documented to block, and download and putFile work with local files, so these calls belong on
 * threads that need not stay responsive.
 */
interface FolderInterface {
    
    /**
     * The access level for this folder.
     */
    fun `access`(): kotlin.String
    
    /**
     * Download request for a file inside this folder.
     */
    fun `contentRequest`(`object`: kotlin.String, `revision`: kotlin.String): HttpRequest
    
    /**
     * Download a file onto disk at `dest`.
     */
    fun `download`(`object`: kotlin.String, `revision`: kotlin.String, `dest`: kotlin.String, `size`: kotlin.ULong, `progress`: TransferProgress?): kotlin.ULong
    
    /**
     * FileProvider change feed for this folder.
     */
    fun `fpChanges`(`after`: kotlin.ULong, `limit`: kotlin.UInt): FpChanges
    
    /**
     * One file item by identifier inside this folder.
     */
    fun `fpItem`(`identifier`: kotlin.String): FpItem?
    
    /**
     * Folder-scoped FileProvider listing.
     */
    fun `fpList`(`dir`: kotlin.String): FpPage
    
    /**
     * Current idx head.
     */
    fun `head`(): kotlin.ULong
    
    /**
     * Single-item view of an object.
     */
    fun `item`(`object`: kotlin.String): ItemView?
    
    /**
     * The folder-scoped listing at `dir`.
     */
    fun `list`(`dir`: kotlin.String): Listing
    
    /**
     * Create a folder named `name` under `parent`.
     */
    fun `mkdir`(`parent`: kotlin.String, `name`: kotlin.String): Entry
    
    /**
     * The folder's name.
     */
    fun `name`(): kotlin.String
    
    /**
     * Upload a local file into this folder.
     */
    fun `putFile`(`parent`: kotlin.String, `name`: kotlin.String, `local`: kotlin.String, `mtimeSec`: kotlin.Long, `mtimeNsec`: kotlin.UInt, `rename`: kotlin.Boolean, `progress`: TransferProgress?): Sent
    
    /**
     * Block until this folder's head exceeds `after`.
     */
    fun `waitForHead`(`after`: kotlin.ULong, `seconds`: kotlin.UInt): kotlin.ULong
    
    /**
     * Empty, but it lets extension functions attach to FolderInterface.Companion.
     */
    companion object
}
