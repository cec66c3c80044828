package uniffi.cairn_mobile

import com.sun.jna.Native

/**
 * @suppress
 */
@Suppress("UNUSED_PARAMETER")
object IntegrityCheckingUniffiLib {
    /**
     * Runs once, on first access to this object. Binding comes first, then the contract version
     * check, then the checksum check, so a mismatched native library fails here rather than at a
     * later call.
     */
    init {
        // Binds every external function below to the symbol of the same name in the loaded
        // library. Both checks are passed this object, so they must come after this line.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("cairn_mobile"))
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
    }

    // Calling this forces the library to be loaded and checked by the init block.
    internal fun ensureInitialized() {}

    /**
     * Each checksum function takes no arguments and returns an Int. The symbol name says which
     * constructor, method or function it belongs to, so adding an export means adding a matching
     * declaration here.
     */
    external fun uniffi_cairn_mobile_checksum_constructor_session_new(
    ): Int
    external fun uniffi_cairn_mobile_checksum_constructor_store_open(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_session_server(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_session_me(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_session_folder(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_session_session_cookie(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_session_device_name(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_asset_of(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_by_resource(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_by_job(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_finish(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_forget(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_forget_all(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_plan(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_mark_sent(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_retry(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_failed(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_stats(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_request_for(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_recent(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_pending(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_upload(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_set(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_get(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_set_text(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_get_text(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_not_answered(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_upload_now(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_note_skipped(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_skip(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_store_skipped(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_transferprogress_progress(
    ): Int
    external fun uniffi_cairn_mobile_checksum_func_core_version(
    ): Int
    external fun uniffi_cairn_mobile_checksum_func_new_device_id(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_list(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_head(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_access(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_mkdir(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_wait_for_head(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_name(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_download(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_item(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_content_request(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_put_file(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_fp_list(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_fp_changes(
    ): Int
    external fun uniffi_cairn_mobile_checksum_method_folder_fp_item(
    ): Int
    /**
     * Unlike the functions above, this returns the contract version rather than a per-item
     * checksum.
     */
    external fun ffi_cairn_mobile_uniffi_contract_version(
    ): Int
    
}
