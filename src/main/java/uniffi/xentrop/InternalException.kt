package uniffi.xentrop

/**
 * A failure of the bindings themselves or a native call that ended without a declared error.
 */
class InternalException(message: String) : kotlin.Exception(message)
