/*
 * Declares the native functions of the cairn_mobile library and binds them through JNA direct
 * mapping when the object is first initialized, then registers the TransferProgress callback
 * interface with it. The declarations form groups: the async future protocol, with one poll,
 * complete, cancel and free set per result type; buffer allocation and release; clone, free and
 * constructor calls for the Folder, Session, Store and TransferProgress handles; two free
 * functions; and per-object methods. Objects cross as Long handles and other values as
 * RustBuffer.ByValue. Calls that take a uniffiOutErr report failure by filling it rather than by
 * throwing.
 */
package uniffi.cairn_mobile

import com.sun.jna.Native

/**
 * @suppress
 */
internal object UniffiLib {
    /**
     * Created on the first read and shared after that; Kotlin's default lazy is synchronized, so
     * concurrent first reads still get one instance.
     */
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }

    /**
     * Runs once, on the first access to UniffiLib. Calling any external function below counts as
     * such an access, so binding always happens before the first native call. If loading throws
     * here, the object fails to initialize and later accesses fail too.
     */
    init {
        // Each external fun of this class is bound to the native symbol of the same name in the
        // library that findLibraryName resolves for the component. A renamed declaration no longer
        // finds its symbol, and JNA does not check parameter types against the native signature.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "cairn_mobile"))
        
        // Comes after Native.register, so anything this registration calls through the object is
        // already bound.
        uniffiCallbackInterfaceTransferProgress.register(this)
        
    }
    /**
     * Calling it forces the init block to run. Library loading and callback registration, and any
     * failure in them, then happen at this call instead of at the first native call.
     */
    internal fun ensureInitialized() {
        // Just accessing INSTANCE ensures that the static initializer has run
    }
    /**
     * The suffix names the result type of the future, and a handle goes only to the functions with
     * its own suffix. Cancel, like poll and free, takes no status argument, so it has no way to
     * report an error back.
     */
    external fun ffi_cairn_mobile_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_cancel_void(`handle`: Long,
    ): Unit
    /**
     * Hands back the finished future's value in the Kotlin type for its suffix, such as f32 as
     * Float or rust_buffer as RustBuffer.ByValue. A failure of the async body is reported through
     * uniffiOutErr. Of the four future functions per type, only complete takes a status.
     */
    external fun ffi_cairn_mobile_rust_future_complete_f32(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Float
    external fun ffi_cairn_mobile_rust_future_complete_f64(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Double
    external fun ffi_cairn_mobile_rust_future_complete_i16(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Short
    external fun ffi_cairn_mobile_rust_future_complete_i32(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Int
    external fun ffi_cairn_mobile_rust_future_complete_i64(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun ffi_cairn_mobile_rust_future_complete_i8(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun ffi_cairn_mobile_rust_future_complete_rust_buffer(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The unsigned types arrive as signed Kotlin types. u8 comes as Byte, u16 as Short, u32 as Int
     * and u64 as Long. Values above the signed maximum read as negative: u32 4294967295 comes back
     * as -1.
     */
    external fun ffi_cairn_mobile_rust_future_complete_u16(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Short
    external fun ffi_cairn_mobile_rust_future_complete_u32(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Int
    external fun ffi_cairn_mobile_rust_future_complete_u64(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun ffi_cairn_mobile_rust_future_complete_u8(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun ffi_cairn_mobile_rust_future_complete_void(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * Releases the future behind the handle; after that the handle must not be passed to poll,
     * complete or cancel again.
     */
    external fun ffi_cairn_mobile_rust_future_free_f32(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_f64(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_i16(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_i32(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_i64(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_i8(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_u16(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_u32(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_u64(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_u8(`handle`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * The callback takes a Long data argument and a poll-result byte, paired with the callbackData
     * given here. The sequence is to poll until the result signals ready, then complete, then
     * free.
     */
    external fun ffi_cairn_mobile_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    external fun ffi_cairn_mobile_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    /**
     * Buffers from alloc, from_bytes and reserve are released with rustbuffer_free, which takes a
     * status of its own.
     */
    external fun ffi_cairn_mobile_rustbuffer_alloc(`size`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_cairn_mobile_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun ffi_cairn_mobile_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Both buffers travel by value, so the caller keeps the returned buffer, which has room for
     * additional more bytes, and stops using the one it passed.
     */
    external fun ffi_cairn_mobile_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each clone_ function takes an object handle and returns a second Long handle. Every handle
     * from a clone or constructor is released on its own with the matching free_ function.
     */
    external fun uniffi_cairn_mobile_fn_clone_folder(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_cairn_mobile_fn_clone_session(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_cairn_mobile_fn_clone_store(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_cairn_mobile_fn_clone_transferprogress(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Each RustBuffer argument carries a serialized value, and allowHttp goes as a Byte. The Long
     * result is the handle that the session_ methods take as ptr, and a failed construction is
     * reported in uniffiOutErr. store_open follows the same pattern with a single path.
     */
    external fun uniffi_cairn_mobile_fn_constructor_session_new(`server`: RustBuffer.ByValue,`token`: RustBuffer.ByValue,`device`: RustBuffer.ByValue,`deviceName`: RustBuffer.ByValue,`allowHttp`: Byte,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_cairn_mobile_fn_constructor_store_open(`path`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Unlike the future free functions, these take a status and so can report a failure.
     */
    external fun uniffi_cairn_mobile_fn_free_folder(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_cairn_mobile_fn_free_session(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_cairn_mobile_fn_free_store(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_cairn_mobile_fn_free_transferprogress(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * The two free functions take no object handle, only the status, and return their result as a
     * RustBuffer.
     */
    external fun uniffi_cairn_mobile_fn_func_core_version(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_func_new_device_id(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Gives the native side a structure of Kotlin callbacks to call for TransferProgress, and
     * takes no status. JNA callbacks stop working once their Java objects are collected, so the
     * structure must stay reachable as long as the native side may call through it.
     */
    external fun uniffi_cairn_mobile_fn_init_callback_vtable_transferprogress(`vtable`: UniffiVTableCallbackInterfaceTransferProgress,
    ): Unit
    /**
     * Every method takes the object handle as ptr first. A RustBuffer result carries the
     * serialized return value.
     */
    external fun uniffi_cairn_mobile_fn_method_folder_access(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_folder_content_request(`ptr`: Long,`object`: RustBuffer.ByValue,`revision`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Beside dest, size is a plain Long, while progress is a serialized RustBuffer rather than a
     * handle; put_file and upload_now take progress the same way.
     */
    external fun uniffi_cairn_mobile_fn_method_folder_download(`ptr`: Long,`object`: RustBuffer.ByValue,`revision`: RustBuffer.ByValue,`dest`: RustBuffer.ByValue,`size`: Long,`progress`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * after and limit are passed as given, with no range check in Kotlin, so a negative limit
     * reaches the native side unchanged.
     */
    external fun uniffi_cairn_mobile_fn_method_folder_fp_changes(`ptr`: Long,`after`: Long,`limit`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_folder_fp_item(`ptr`: Long,`identifier`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_folder_fp_list(`ptr`: Long,`dir`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_folder_head(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_cairn_mobile_fn_method_folder_item(`ptr`: Long,`object`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_folder_list(`ptr`: Long,`dir`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_folder_mkdir(`ptr`: Long,`parent`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_folder_name(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The file time is split into mtimeSec and mtimeNsec, so 1.5 seconds goes as 1 and 500000000.
     * The rename flag travels as a Byte.
     */
    external fun uniffi_cairn_mobile_fn_method_folder_put_file(`ptr`: Long,`parent`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,`local`: RustBuffer.ByValue,`mtimeSec`: Long,`mtimeNsec`: Int,`rename`: Byte,`progress`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Every external call is synchronous, so the calling thread waits for as long as the native
     * function takes to return.
     */
    external fun uniffi_cairn_mobile_fn_method_folder_wait_for_head(`ptr`: Long,`after`: Long,`seconds`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_cairn_mobile_fn_method_session_device_name(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_session_folder(`ptr`: Long,`folder`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_cairn_mobile_fn_method_session_me(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_session_server(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_session_session_cookie(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_asset_of(`ptr`: Long,`folder`: RustBuffer.ByValue,`object`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_by_job(`ptr`: Long,`job`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_by_resource(`ptr`: Long,`asset`: RustBuffer.ByValue,`kind`: Int,`idx`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_failed(`ptr`: Long,`limit`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_finish(`ptr`: Long,`id`: Long,`status`: Short,`headers`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The answer comes as a Byte rather than a Boolean, the same way allowHttp and rename carry
     * flags in the other direction.
     */
    external fun uniffi_cairn_mobile_fn_method_store_forget(`ptr`: Long,`id`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_cairn_mobile_fn_method_store_forget_all(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_cairn_mobile_fn_method_store_get(`ptr`: Long,`key`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_get_text(`ptr`: Long,`key`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_mark_sent(`ptr`: Long,`id`: Long,`job`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_not_answered(`ptr`: Long,`id`: Long,`reason`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_note_skipped(`ptr`: Long,`entries`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_cairn_mobile_fn_method_store_pending(`ptr`: Long,`limit`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_plan(`ptr`: Long,`dest`: RustBuffer.ByValue,`resources`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_recent(`ptr`: Long,`limit`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Here folder is a Long, as in upload_now, whereas store_asset_of and session_folder take
     * folder as a RustBuffer; the two forms are not interchangeable.
     */
    external fun uniffi_cairn_mobile_fn_method_store_request_for(`ptr`: Long,`id`: Long,`folder`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_retry(`ptr`: Long,`id`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_set(`ptr`: Long,`key`: RustBuffer.ByValue,`value`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_cairn_mobile_fn_method_store_set_text(`ptr`: Long,`key`: RustBuffer.ByValue,`value`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_cairn_mobile_fn_method_store_skip(`ptr`: Long,`id`: Long,`reason`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_skipped(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_stats(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_upload(`ptr`: Long,`id`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_cairn_mobile_fn_method_store_upload_now(`ptr`: Long,`id`: Long,`folder`: Long,`file`: RustBuffer.ByValue,`progress`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Calls progress on a TransferProgress handle with done and total as Longs and returns a Byte.
     * Along with clone_ and free_transferprogress, it serves handle-held objects, while the vtable
     * path lets the native side call Kotlin.
     */
    external fun uniffi_cairn_mobile_fn_method_transferprogress_progress(`ptr`: Long,`done`: Long,`total`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
}
