package uniffi.xentrop

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * An Ed25519 signing key pair held by the native library. Same lifetime rules as FfiKeyPair: the
 * handle is freed once destroy() has run and no callWithPointer call is in flight.
 */
open class FfiSigningKeyPair :
    Disposable,
    AutoCloseable,
    FfiSigningKeyPairInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withPointer: Pointer) {
        this.pointer = withPointer
        // The action holds only the pointer, not this, so the cleaner can run once the object
        // becomes unreachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference. destroy() drops that reference, and each call
    // adds one while it runs.
    private val callCounter: AtomicLong = AtomicLong(1L)

    override fun destroy() {
        // Call decrement and decide if we should destroy immediately.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // wasDestroyed makes a repeated destroy() a no-op, so the owner's reference is dropped
            // only once. If a call is still running, that call's finally does the cleaning.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        while (true) {
            val c = this.callCounter.get()
            when {
                // A count of 0 means the handle has already been cleaned, so no new call may
                // start.
                c == 0L ->
                    throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
                // Refuse to increment rather than wrap around to a negative count.
                c == Long.MAX_VALUE ->
                    throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
                this.callCounter.compareAndSet(c, c + 1L) -> break
                else -> Unit // Retry
            }
        }
        try {
            // Each call gets its own clone of the pointer, not the stored one.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // The last active call after destroy() frees the handle.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_xentrop_core_fn_free_ffisigningkeypair(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_clone_ffisigningkeypair(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return result
    }

    override fun privateKeyBytes(): List<UByte> {
            return FfiConverterSequenceUByte.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_method_ffisigningkeypair_private_key_bytes(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }
    )
    }

    /**
     * Signs the message; a native failure is thrown as Exception.
     */
    @Throws(Exception::class)
    override fun sign(`message`: List<UByte>): List<UByte> {
            return FfiConverterSequenceUByte.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_method_ffisigningkeypair_sign(
        it, FfiConverterSequenceUByte.lower(`message`), _status)
    uniffiCheckCallStatus(Exception.ErrorHandler, _status)
    result
        }
    )
    }

    override fun verifyingKeyBytes(): List<UByte> {
            return FfiConverterSequenceUByte.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_method_ffisigningkeypair_verifying_key_bytes(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }
    )
    }

    companion object {

        @Throws(Exception::class)fun `fromPrivateKey`(`bytes`: List<UByte>): FfiSigningKeyPair {
            val _status = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_constructor_ffisigningkeypair_from_private_key(
        FfiConverterSequenceUByte.lower(`bytes`),_status)
            uniffiCheckCallStatus(Exception.ErrorHandler, _status)
            return FfiConverterTypeFfiSigningKeyPair.lift(pointer)
        }

        fun `generate`(): FfiSigningKeyPair {
            val _status = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_constructor_ffisigningkeypair_generate(
        _status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            return FfiConverterTypeFfiSigningKeyPair.lift(pointer)
        }
    }
}
