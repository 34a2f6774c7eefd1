package uniffi.xentrop

import com.sun.jna.Callback

/**
 * Callback for Rust futures
 *
 * @suppress
 */
internal interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * Native code calls this through JNA, so its signature must stay fixed.
     */
    fun callback(`data`: Long, `pollResult`: Byte)
}
