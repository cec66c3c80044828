/*
 * Moves Store objects through the buffer as 8-byte handles. write stores the handle that lower
 * gets from uniffiCloneHandle, and read takes a long that lift wraps in a new Store.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeStore: FfiConverter<Store, Long> {

    override fun lower(value: Store): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Store {
        return Store(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Store {
        // Handles are stored as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Store) = 8UL

    override fun write(value: Store, buf: ByteBuffer) {
        // Handles are stored as 8 bytes.
        buf.putLong(lower(value))
    }
}
