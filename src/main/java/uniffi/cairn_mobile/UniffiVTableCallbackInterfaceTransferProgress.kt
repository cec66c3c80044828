/*
 * JNA structure of three callback fields, free, clone and progress, laid out in FieldOrder
 * sequence, through which native code calls a Kotlin TransferProgress. UniffiByValue is the form
 * passed by value; all fields default to null.
 */
package uniffi.cairn_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("uniffiFree", "uniffiClone", "progress")
internal open class UniffiVTableCallbackInterfaceTransferProgress(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var progress: UniffiCallbackInterfaceTransferProgressMethod0? = null,
) : Structure() {
    /**
     * Assigns all three fields from other, so a null there becomes null here.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceTransferProgress) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        progress = other.progress
    }

    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        progress: UniffiCallbackInterfaceTransferProgressMethod0? = null,
    ): UniffiVTableCallbackInterfaceTransferProgress(uniffiFree,uniffiClone,progress,), Structure.ByValue
}
