/*
 * JNA mirror of the native call status: a one-byte code plus an error buffer, with predicates that
 * classify the code and a factory that builds by-value instances.
 */
package uniffi.xentrop

import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    /**
     * Starts at 0, so a status the callee never writes reads as success.
     */
    @JvmField var code: Byte = 0

    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue: UniffiRustCallStatus(), Structure.ByValue

    // 0 = success, 1 = error, 2 = unexpected error (panic)
    fun isSuccess(): Boolean = code == 0.toByte()

    fun isError(): Boolean = code == 1.toByte()

    fun isPanic(): Boolean = code == 2.toByte()

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue().also {
            it.code = code
            it.error_buf = errorBuf
        }
    }
}
