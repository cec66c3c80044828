/*
 * Registers clean-up tasks with JNA's shared cleaner and wraps each result, so callers only ever
 * see a UniffiCleaner.Cleanable.
 */
package uniffi.cairn_mobile

/**
 * The fallback [UniffiCleaner] for runtimes without `java.lang.ref.Cleaner` (Android below API
 * 33), built on JNA's own cleaner.
 */
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}
