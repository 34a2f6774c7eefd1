package uniffi.xentrop

/**
 * The error the native library declares for its fallible calls; the native side sends its message
 * as UTF-8 in the call status' error buffer.
 */
class Exception(message: String) : kotlin.Exception(message) {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<Exception> {
        override fun lift(error_buf: RustBuffer.ByValue): Exception = Exception(FfiConverterString.lift(error_buf))
    }
}
