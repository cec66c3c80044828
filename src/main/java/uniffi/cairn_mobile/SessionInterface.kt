package uniffi.cairn_mobile

/**
 * An authenticated Cairn session.
 */
public interface SessionInterface {

    fun `deviceName`(): kotlin.String
    
    /**
     * Bind to one folder.
     */
    @Throws(CairnException::class)
    fun `folder`(`folder`: kotlin.String): Folder
    
    /**
     * The signed-in user.
     */
    @Throws(CairnException::class)
    fun `me`(): Me
    
    fun `server`(): kotlin.String
    
    /**
     * Unlike server and deviceName, this call can fail with CairnException.
     */
    @Throws(CairnException::class)
    fun `sessionCookie`(): kotlin.String
    
    companion object
}
