/*
 * Adapts java.lang.ref.Cleaner to UniffiCleaner, wrapping each registration's result as a
 * JavaLangRefCleanable.
 */
package uniffi.cairn_mobile

/**
 * Implements the [UniffiCleaner] interface using `java.lang.ref.Cleaner`
 */
internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
