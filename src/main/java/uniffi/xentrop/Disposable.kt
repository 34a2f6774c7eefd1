package uniffi.xentrop

/**
 * An object holding a native handle that destroy() releases.
 */
interface Disposable {
    fun destroy()
}
