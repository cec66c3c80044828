/*
 * Binds the cairn_mobile native library to this object through JNA direct mapping and, in the same
 * init block, hands the object to the contract-version and API-checksum routines. A Kotlin object
 * initializer runs once, on first access, so any code that touches this object, including the
 * empty ensureInitialized, triggers the load and both routines before it continues. If
 * registration or either routine throws, the object fails to initialize, and the JVM reports that
 * failure on later accesses too. The declared externals are one no-argument Short query per
 * exported constructor, method or free function, plus one Int contract-version query.
 */
package uniffi.cairn_mobile

import com.sun.jna.Native

/**
 * @suppress
 */
@Suppress("UNUSED_PARAMETER")
object IntegrityCheckingUniffiLib {
    init {
        // Binds each external function here to the same-named symbol in the library that
        // findLibraryName resolves. Binding is by name, so the order of the declarations below
        // does not matter to the binding.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("cairn_mobile"))
        // Runs only after registration, because this call receives the object and any external
        // reached through it must already be bound.
        uniffiCheckContractApiVersion(this)
        // Also receives the registered object and runs last, after both registration and the
        // contract-version call have completed without throwing.
        uniffiCheckApiChecksums(this)
    }

    // Calling this forces the library to be loaded and checked by the init block.
    internal fun ensureInitialized() {}

    /**
     * Each checksum function takes no arguments and returns a Short (the native u16). The symbol
     * name says which constructor, method or function it belongs to, so adding an export means
     * adding a matching declaration here.
     */
    external fun uniffi_cairn_mobile_checksum_constructor_session_new(
    ): Short
    /**
     * Constructor symbols are declared only for session and store. The transferprogress and folder
     * types appear here only through method symbols.
     */
    external fun uniffi_cairn_mobile_checksum_constructor_store_open(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_session_server(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_session_me(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_session_folder(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_session_session_cookie(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_session_device_name(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_asset_of(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_by_resource(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_by_job(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_finish(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_forget(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_forget_all(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_plan(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_mark_sent(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_retry(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_failed(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_stats(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_request_for(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_recent(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_pending(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_upload(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_set(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_get(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_set_text(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_get_text(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_not_answered(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_upload_now(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_note_skipped(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_skip(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_store_skipped(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_transferprogress_progress(
    ): Short
    external fun uniffi_cairn_mobile_checksum_func_core_version(
    ): Short
    external fun uniffi_cairn_mobile_checksum_func_new_device_id(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_list(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_head(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_access(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_mkdir(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_wait_for_head(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_name(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_download(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_item(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_content_request(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_put_file(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_fp_list(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_fp_changes(
    ): Short
    external fun uniffi_cairn_mobile_checksum_method_folder_fp_item(
    ): Short
    /**
     * This is the only declaration here that returns Int rather than Short, which sets it apart
     * from the per-export checksum queries above.
     */
    external fun ffi_cairn_mobile_uniffi_contract_version(
    ): Int
    
}
