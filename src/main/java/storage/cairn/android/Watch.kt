package storage.cairn.android

import uniffi.cairn_mobile.TransferProgress

/** Reports a transfer's progress and tells the core to go on until [stop] says otherwise. */
class Watch(
    private val stop: () -> Boolean,
    private val progress: (Long, Long) -> Unit = { _, _ -> },
) : TransferProgress {
    override fun progress(done: ULong, total: ULong): Boolean {
        progress(done.toLong(), total.toLong())
        return !stop()
    }
}
