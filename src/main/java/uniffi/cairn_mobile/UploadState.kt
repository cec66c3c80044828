/*
 * Lists the five states an upload record can hold.
 */
package uniffi.cairn_mobile

enum class UploadState {
    
    PLANNED,
    SENT,
    DONE,
    FAILED,
    SKIPPED;
    companion object
}
