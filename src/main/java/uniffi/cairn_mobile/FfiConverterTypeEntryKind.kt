/*
 * Encodes an EntryKind as a 4-byte integer equal to its ordinal plus one, and decodes it back the
 * same way.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeEntryKind : FfiConverterRustBuffer<EntryKind> {
    override fun read(buf: ByteBuffer): EntryKind =
        try {
            // Wire value 1 picks the first entry; 0, a negative or a value past the count lands
            // out of range.
            EntryKind.entries[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }


    override fun allocationSize(value: EntryKind) = 4UL

    override fun write(value: EntryKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
