package uniffi.xentrop

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * A byte buffer owned by the native library: capacity and length are 64-bit, data points into
 * native memory. Buffers handed to a native call are freed by it; buffers it returns are freed here
 * once read.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        internal fun alloc(size: Long): RustBuffer.ByValue {
            val status = UniffiRustCallStatus()
            val buf = UniffiLib.INSTANCE.ffi_xentrop_core_rustbuffer_alloc(size, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            if (buf.data == null) {
                throw InternalException("RustBuffer.alloc() returned null data pointer (size=$size)")
            }
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.ffi_xentrop_core_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }
}
