/*
 * Serializes an HttpRequest as method, then url, then a header list, with the list handled by the
 * sequence converter for Header.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeHttpRequest: FfiConverterRustBuffer<HttpRequest> {
    override fun read(buf: ByteBuffer): HttpRequest {
        return HttpRequest(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceTypeHeader.read(buf),
        )
    }

    /**
     * The header list's size depends on how many headers there are and on their string lengths, so
     * the total varies per request.
     */
    override fun allocationSize(value: HttpRequest) = (
            FfiConverterString.allocationSize(value.`method`) +
            FfiConverterString.allocationSize(value.`url`) +
            FfiConverterSequenceTypeHeader.allocationSize(value.`headers`)
    )

    override fun write(value: HttpRequest, buf: ByteBuffer) {
        FfiConverterString.write(value.`method`, buf)
        FfiConverterString.write(value.`url`, buf)
        FfiConverterSequenceTypeHeader.write(value.`headers`, buf)
    }
}
