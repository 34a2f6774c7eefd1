/*
 * Converts a failed call's error buffer into a value of type E.
 */
package uniffi.xentrop

/**
 * @suppress
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
