/*
 * Declares the operations of a store that tracks upload records and a small key-value area.
 * Records can be looked up by id, by job, or by asset, kind and index. They can be listed with
 * unsigned limits, planned from a destination and resources, and moved through finish, markSent,
 * notAnswered, skip and retry, each of which returns the resulting Upload. Values can be read and
 * written as bytes or text. Skipped entries are recorded and read back separately.
 */
package uniffi.cairn_mobile

public interface StoreInterface {
    
    fun `assetOf`(`folder`: kotlin.String, `object`: kotlin.String): kotlin.String?
    
    fun `byJob`(`job`: kotlin.String): Upload?
    
    fun `byResource`(`asset`: kotlin.String, `kind`: kotlin.Int, `idx`: kotlin.UInt): Upload?
    
    /**
     * Limits are unsigned, so a negative count cannot be passed. The same holds for idx in
     * byResource.
     */
    fun `failed`(`limit`: kotlin.UInt): List<Upload>
    
    fun `finish`(`id`: kotlin.Long, `status`: kotlin.UShort, `headers`: List<Header>): Upload
    
    /**
     * Returns a Boolean, unlike the other id-based transitions, which return an Upload.
     */
    fun `forget`(`id`: kotlin.Long): kotlin.Boolean
    
    fun `forgetAll`()
    
    /**
     * Read one key's whole value.
     */
    fun `get`(`key`: kotlin.String): kotlin.ByteArray?
    
    fun `getText`(`key`: kotlin.String): kotlin.String?
    
    fun `markSent`(`id`: kotlin.Long, `job`: kotlin.String?): Upload
    
    fun `notAnswered`(`id`: kotlin.Long, `reason`: kotlin.String): Upload
    
    fun `noteSkipped`(`entries`: List<SkippedEntry>)
    
    fun `pending`(`limit`: kotlin.UInt): List<Upload>
    
    fun `plan`(`dest`: Destination, `resources`: List<AssetResource>): List<Upload>
    
    fun `recent`(`limit`: kotlin.UInt): List<Upload>
    
    fun `requestFor`(`id`: kotlin.Long, `folder`: Folder): HttpRequest
    
    fun `retry`(`id`: kotlin.Long): Upload
    
    /**
     * Write one key's whole value (overwrite).
     */
    fun `set`(`key`: kotlin.String, `value`: kotlin.ByteArray?)
    
    fun `setText`(`key`: kotlin.String, `value`: kotlin.String?)
    
    fun `skip`(`id`: kotlin.Long, `reason`: kotlin.String): Upload
    
    fun `skipped`(): List<SkippedEntry>
    
    fun `stats`(): UploadStats
    
    fun `upload`(`id`: kotlin.Long): Upload
    
    /**
     * progress may be null when the caller needs no transfer callbacks.
     */
    fun `uploadNow`(`id`: kotlin.Long, `folder`: Folder, `file`: kotlin.String, `progress`: TransferProgress?): Upload
    
    companion object
}
