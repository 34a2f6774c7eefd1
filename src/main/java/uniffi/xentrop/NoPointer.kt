package uniffi.xentrop

/**
 * Passed to an object's constructor to build it without a native handle.
 */
object NoPointer
