package uniffi.cairn_mobile

/**
 * The wire value is the ordinal plus one (FILE 1, DIR 2, SYMLINK 3), so the order must not change.
 */
enum class EntryKind {
    
    FILE,
    DIR,
    SYMLINK;
    companion object
}
