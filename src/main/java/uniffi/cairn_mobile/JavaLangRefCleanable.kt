/*
 * Adapts the JDK's Cleaner.Cleanable to UniffiCleaner.Cleanable by forwarding clean() to the
 * wrapped handle unchanged.
 */
package uniffi.cairn_mobile

/**
 * Wraps a `java.lang.ref.Cleaner.Cleanable`; its clean() runs the task at most once.
 */
internal class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
