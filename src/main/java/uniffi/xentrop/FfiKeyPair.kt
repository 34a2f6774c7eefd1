/*
 * Wraps a native key pair handle through JNA and exposes its private key bytes, public key bytes
 * and Base64 public key. Instances come from the companion constructors, which call a native
 * constructor, check the returned status and lift the pointer into this class. Every accessor runs
 * through callWithPointer, which counts calls in progress so the handle is freed only after
 * destroy or close has run and no call still uses it. The native free happens in
 * UniffiCleanAction, which is registered with UniffiLib.CLEANER when the object is built.
 */
package uniffi.xentrop

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class FfiKeyPair :
    Disposable,
    AutoCloseable,
    FfiKeyPairInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withPointer: Pointer) {
        this.pointer = withPointer
        // The action holds only the pointer, so the cleaner can still free the native handle when
        // this object becomes unreachable without close being called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withNoPointer: NoPointer) {
        this.pointer = null
        // With a null pointer the registered action does nothing when it runs.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy removes once; each callWithPointer
    // adds one while it runs, and whichever decrement reaches 0 frees the handle.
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
            // Compare-and-set loop: if another thread changes the counter between get and
            // compareAndSet, the loop rereads it and tries again. Example: the counter is 1 and a
            // call raises it to 2; destroy during the call drops it to 1; the call's finally drops
            // it to 0 and cleans.
            val c = this.callCounter.get()
            when {
                c == 0L ->
                    throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
                // Refuses here because c + 1 would wrap to a negative count.
                c == Long.MAX_VALUE ->
                    throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
                this.callCounter.compareAndSet(c, c + 1L) -> break
                else -> Unit // Retry
            }
        }
        try {
            // The block receives a fresh handle from the native clone function, not the stored
            // pointer.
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
                UniffiLib.INSTANCE.uniffi_xentrop_core_fn_free_ffikeypair(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // On an instance built with NoPointer this throws NullPointerException, since pointer is
        // null there.
        val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_clone_ffikeypair(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return result
    }

    override fun privateKeyBytes(): List<UByte> {
            // The native result is lifted into a List<UByte> only after callWithPointer has
            // returned and released its count.
            return FfiConverterSequenceUByte.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_method_ffikeypair_private_key_bytes(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }
    )
    }
    
    override fun publicKeyBase64(): String {
            return FfiConverterString.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_method_ffikeypair_public_key_base64(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }
    )
    }
    
    override fun publicKeyBytes(): List<UByte> {
            return FfiConverterSequenceUByte.lift(
        callWithPointer {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_method_ffikeypair_public_key_bytes(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    result
        }
    )
    }

    companion object {
        
        @Throws(Exception::class)fun `fromPrivateAndPublicKey`(`privateKey`: List<UByte>, `publicKey`: List<UByte>): FfiKeyPair {
            val _status = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_constructor_ffikeypair_from_private_and_public_key(
        FfiConverterSequenceUByte.lower(`privateKey`),FfiConverterSequenceUByte.lower(`publicKey`),_status)
            uniffiCheckCallStatus(Exception.ErrorHandler, _status)
            return FfiConverterTypeFfiKeyPair.lift(pointer)
        }
    
    
        @Throws(Exception::class)fun `fromPrivateKey`(`bytes`: List<UByte>): FfiKeyPair {
            val _status = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_constructor_ffikeypair_from_private_key(
        FfiConverterSequenceUByte.lower(`bytes`),_status)
            uniffiCheckCallStatus(Exception.ErrorHandler, _status)
            return FfiConverterTypeFfiKeyPair.lift(pointer)
        }
    
    
        fun `generate`(): FfiKeyPair {
            val _status = UniffiRustCallStatus()
            val pointer = UniffiLib.INSTANCE.uniffi_xentrop_core_fn_constructor_ffikeypair_generate(
        _status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            return FfiConverterTypeFfiKeyPair.lift(pointer)
        }
    
    
    }
}
