/*
 * Wraps a native public key handle through JNA and exposes it as raw bytes or as Base64 text. The
 * companion builds instances from Base64 text or a byte list by calling a native constructor and
 * lifting the returned pointer. Accessors run through callWithPointer, whose call counter and the
 * wasDestroyed flag make sure the native free in UniffiCleanAction runs only after destroy or
 * close has run and no call is still in progress.
 */
package uniffi.xentrop

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class FfiPublicKey :
    Disposable,
    AutoCloseable,
    FfiPublicKeyInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withPointer: Pointer) {
        this.pointer = withPointer
        // The action holds only the pointer, so the cleaner can free the handle without keeping
        // this object reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withNoPointer: NoPointer) {
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // One count belongs to the object itself and one to each running call; the decrement that
    // reaches 0 runs cleanable.clean().
    private val callCounter: AtomicLong = AtomicLong(1L)

    override fun destroy() {
        // Call decrement and decide if we should destroy immediately.
        if (this.wasDestroyed.compareAndSet(false, true)) {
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
            // Retries whenever another thread changes the counter between get and compareAndSet; a
            // 0 count means destroy has already completed.
            val c = this.callCounter.get()
            when {
                c == 0L ->
                    throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
                c == Long.MAX_VALUE ->
                    throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
                this.callCounter.compareAndSet(c, c + 1L) -> break
                else -> Unit // Retry
            }
        }
        try {
            // The block receives a fresh handle from the native clone function, and the finally
            // always releases the count taken above, even when the block throws.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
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
                UniffiLib.INSTANCE.uniffi_xentrop_core_fn_free_ffipublickey(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // pointer!! throws NullPointerException on an instance built with NoPointer.
        val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_clone_ffipublickey(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return result
    }

    override fun toBase64(): String {
            // The native string result is lifted into a Kotlin String after the call count has
            // been released.
            return FfiConverterString.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_method_ffipublickey_to_base64(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }
    )
    }
    
    override fun toBytes(): List<UByte> {
            return FfiConverterSequenceUByte.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_method_ffipublickey_to_bytes(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }
    )
    }

    companion object {
        
        @Throws(Exception::class)fun `fromBase64`(`encoded`: String): FfiPublicKey {
            val _status = UniffiRustCallStatus()
            // The string is lowered to native form; a failed parse is reported through
            // Exception.ErrorHandler.
            val pointer = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_constructor_ffipublickey_from_base64(
        FfiConverterString.lower(`encoded`),_status)
            uniffiCheckCallStatus(Exception.ErrorHandler, _status)
            return FfiConverterTypeFfiPublicKey.lift(pointer)
        }
    
    
        @Throws(Exception::class)fun `fromBytes`(`bytes`: List<UByte>): FfiPublicKey {
            val _status = UniffiRustCallStatus()
            // Bytes are lowered as a UByte sequence; any length or format check happens on the
            // native side, and failures are reported through Exception.ErrorHandler.
            val pointer = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_constructor_ffipublickey_from_bytes(
        FfiConverterSequenceUByte.lower(`bytes`),_status)
            uniffiCheckCallStatus(Exception.ErrorHandler, _status)
            return FfiConverterTypeFfiPublicKey.lift(pointer)
        }
    
    
    }
}
