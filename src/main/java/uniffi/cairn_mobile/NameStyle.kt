/*
 * Lists two name styles and adds an empty companion object for extensions.
 */
package uniffi.cairn_mobile

enum class NameStyle {
    NEXTCLOUD,
    ORIGINAL;

    companion object
}
