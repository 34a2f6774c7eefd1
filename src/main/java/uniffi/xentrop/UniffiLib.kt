/*
 * Declares the JNA view of the native xentrop library: each function is bound by its exact name to
 * an exported native symbol, and the lazily built INSTANCE proxy is what other code calls through.
 * Object types cross the boundary as raw Pointers with matching clone and free calls, while byte
 * strings and other values travel in RustBuffer structs passed by value. Most calls take a
 * trailing UniffiRustCallStatus that native code can write into to report failure. Async results
 * use a per-type family of poll, cancel, free and complete calls keyed by a Long future handle.
 */
package uniffi.xentrop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// Native bindings of the xentrop library, loaded lazily and checked against the bindings on first use.
internal interface UniffiLib : Library {
    /**
     * Both holders are lazy, so nothing native is loaded or created when the interface class is
     * initialized, only on first access.
     */
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the load and both checks run once even under
         * concurrent first access; if any of them throws, no value is stored and the next access
         * repeats the whole attempt.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // Native.load builds a proxy implementing this interface, and JNA resolves each symbol
            // by method name when it is first invoked, so a renamed or missing export fails with
            // UnsatisfiedLinkError at that call rather than here.
            Native.load(findLibraryName("xentrop"), UniffiLib::class.java)
                            .also { lib: UniffiLib ->
                                uniffiCheckContractApiVersion(lib)
        // Both checks run inside also, before the proxy is handed out, so no caller receives the
        // library unless they return normally.
        uniffiCheckApiChecksums(lib)
                }
        }
        
        /**
         * Built independently of INSTANCE, so touching the cleaner does not force the native
         * library to load.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * Clone yields a second Pointer from an existing one and free consumes one; nothing in this
     * interface tracks which Pointers are still live, so the pairing is up to the calling code.
     */
    fun uniffi_xentrop_core_fn_clone_ffikeypair(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_free_ffikeypair(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Constructors take no object Pointer and return a new one; RustBuffer.ByValue arguments are
     * placed in the native call as whole structs, not as addresses.
     */
    fun uniffi_xentrop_core_fn_constructor_ffikeypair_from_private_and_public_key(`privateKey`: RustBuffer.ByValue,`publicKey`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_constructor_ffikeypair_from_private_key(`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_constructor_ffikeypair_generate(
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * Getters like this hand back a new RustBuffer allocated on the native side, which is released
     * through ffi_xentrop_core_rustbuffer_free rather than by the JVM.
     */
    fun uniffi_xentrop_core_fn_method_ffikeypair_private_key_bytes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_method_ffikeypair_public_key_base64(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_method_ffikeypair_public_key_bytes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_clone_ffipublickey(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_free_ffipublickey(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_xentrop_core_fn_constructor_ffipublickey_from_base64(`encoded`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_constructor_ffipublickey_from_bytes(`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_method_ffipublickey_to_base64(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_method_ffipublickey_to_bytes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_clone_ffisigningkeypair(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_free_ffisigningkeypair(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_xentrop_core_fn_constructor_ffisigningkeypair_from_private_key(`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_constructor_ffisigningkeypair_generate(
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun uniffi_xentrop_core_fn_method_ffisigningkeypair_private_key_bytes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_method_ffisigningkeypair_sign(`ptr`: Pointer,`message`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The result is a Byte because JNA maps a one-byte native return to Byte, not Boolean; turning
     * it into true or false is left to the caller.
     */
    fun uniffi_xentrop_core_fn_method_ffisigningkeypair_verify(`ptr`: Pointer,`message`: RustBuffer.ByValue,`signature`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_xentrop_core_fn_method_ffisigningkeypair_verifying_key_bytes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_func_decrypt_data(`key`: RustBuffer.ByValue,`ciphertext`: RustBuffer.ByValue,`associatedData`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_func_derive_call_media_keys_v1(`rootSecret`: RustBuffer.ByValue,`callId`: RustBuffer.ByValue,`callerPublicKey`: RustBuffer.ByValue,`calleePublicKey`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * length is a signed 32-bit Int, so no request larger than 2147483647 can be expressed from
     * Kotlin.
     */
    fun uniffi_xentrop_core_fn_func_derive_key(`inputKeyMaterial`: RustBuffer.ByValue,`salt`: RustBuffer.ByValue,`info`: RustBuffer.ByValue,`length`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * epoch crosses as a 64-bit Long, while identities and public keys are bare Pointers with no
     * type checking, so swapping the two Pointer arguments still compiles.
     */
    fun uniffi_xentrop_core_fn_func_derive_shared_mailbox(`myIdentity`: Pointer,`theirPublicKey`: Pointer,`epoch`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_func_direct_decrypt(`myIdentity`: Pointer,`theirPublicKey`: Pointer,`encrypted`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_func_direct_encrypt(`myIdentity`: Pointer,`theirPublicKey`: Pointer,`plaintext`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_func_encrypt_data(`key`: RustBuffer.ByValue,`plaintext`: RustBuffer.ByValue,`associatedData`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_func_inbox_seal_decrypt(`recipientIdentity`: Pointer,`sealedBlob`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Three object Pointers and two RustBuffers are matched by position, so the order here must
     * match the native signature exactly.
     */
    fun uniffi_xentrop_core_fn_func_inbox_seal_encrypt(`senderIdentity`: Pointer,`senderSigningKey`: Pointer,`recipientPublicKey`: Pointer,`messageId`: RustBuffer.ByValue,`envelope`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Returns a plain Int with nothing to free, unlike version further down, which returns a
     * RustBuffer.
     */
    fun uniffi_xentrop_core_fn_func_protocol_version(
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    /**
     * As with derive_key, the requested length is an Int and the bytes come back in a RustBuffer.
     */
    fun uniffi_xentrop_core_fn_func_random_bytes(`length`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_xentrop_core_fn_func_verify_ed25519_signature(`publicKey`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,`signature`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_xentrop_core_fn_func_version(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Starts the buffer lifecycle calls; alloc takes a 64-bit size and returns a fresh buffer by
     * value.
     */
    fun ffi_xentrop_core_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Turns a ForeignBytes struct supplied from Kotlin into a RustBuffer returned by value.
     */
    fun ffi_xentrop_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The buffer goes by value, so the Kotlin struct is left unchanged and its fields must not be
     * used again after this returns.
     */
    fun ffi_xentrop_core_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Because buf is passed by value, native code cannot update the Kotlin struct; the returned
     * RustBuffer is the one to keep using, with additional being the extra capacity requested.
     */
    fun ffi_xentrop_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Each result type has four calls sharing one Long handle; poll passes a continuation callback
     * plus callbackData and takes no call status, since only complete in each family reports
     * errors. cancel and free likewise take only the handle.
     */
    fun ffi_xentrop_core_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * u8 arrives in a signed Byte, so a native 200 reads as -56 and needs and 0xFF to recover 200;
     * i8 below shares the same Byte return.
     */
    fun ffi_xentrop_core_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_xentrop_core_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_xentrop_core_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_u16(`handle`: Long,
    ): Unit
    /**
     * u16 likewise lands in a signed Short: 65535 reads as -1.
     */
    fun ffi_xentrop_core_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_xentrop_core_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_xentrop_core_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_u32(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_xentrop_core_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_xentrop_core_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_u64(`handle`: Long,
    ): Unit
    /**
     * u64 and i64 both return Long; a u64 above Long.MAX_VALUE appears negative, and toULong
     * restores the unsigned value.
     */
    fun ffi_xentrop_core_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_xentrop_core_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_xentrop_core_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_f32(`handle`: Long,
    ): Unit
    /**
     * Floating-point results keep their width: f32 comes back as Float and f64 as Double.
     */
    fun ffi_xentrop_core_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    fun ffi_xentrop_core_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    fun ffi_xentrop_core_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * The pointer variant returns a raw Pointer for an object produced asynchronously, with the
     * same clone and free pairing as constructor results.
     */
    fun ffi_xentrop_core_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    fun ffi_xentrop_core_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * A completed buffer is returned by value and needs the same rustbuffer_free handling as a
     * synchronous result.
     */
    fun ffi_xentrop_core_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_xentrop_core_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_xentrop_core_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * Void completion returns Unit, so its call status is the only thing it delivers.
     */
    fun ffi_xentrop_core_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Each checksum getter takes no arguments and no call status and returns one Short; there is
     * one per function, method and constructor declared above, and none for clone, free or the
     * buffer and future calls.
     */
    fun uniffi_xentrop_core_checksum_func_decrypt_data(
    ): Short
    fun uniffi_xentrop_core_checksum_func_derive_call_media_keys_v1(
    ): Short
    fun uniffi_xentrop_core_checksum_func_derive_key(
    ): Short
    fun uniffi_xentrop_core_checksum_func_derive_shared_mailbox(
    ): Short
    fun uniffi_xentrop_core_checksum_func_direct_decrypt(
    ): Short
    fun uniffi_xentrop_core_checksum_func_direct_encrypt(
    ): Short
    fun uniffi_xentrop_core_checksum_func_encrypt_data(
    ): Short
    fun uniffi_xentrop_core_checksum_func_inbox_seal_decrypt(
    ): Short
    fun uniffi_xentrop_core_checksum_func_inbox_seal_encrypt(
    ): Short
    fun uniffi_xentrop_core_checksum_func_protocol_version(
    ): Short
    fun uniffi_xentrop_core_checksum_func_random_bytes(
    ): Short
    fun uniffi_xentrop_core_checksum_func_verify_ed25519_signature(
    ): Short
    fun uniffi_xentrop_core_checksum_func_version(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffikeypair_private_key_bytes(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffikeypair_public_key_base64(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffikeypair_public_key_bytes(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffipublickey_to_base64(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffipublickey_to_bytes(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffisigningkeypair_private_key_bytes(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffisigningkeypair_sign(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffisigningkeypair_verify(
    ): Short
    fun uniffi_xentrop_core_checksum_method_ffisigningkeypair_verifying_key_bytes(
    ): Short
    fun uniffi_xentrop_core_checksum_constructor_ffikeypair_from_private_and_public_key(
    ): Short
    fun uniffi_xentrop_core_checksum_constructor_ffikeypair_from_private_key(
    ): Short
    fun uniffi_xentrop_core_checksum_constructor_ffikeypair_generate(
    ): Short
    fun uniffi_xentrop_core_checksum_constructor_ffipublickey_from_base64(
    ): Short
    fun uniffi_xentrop_core_checksum_constructor_ffipublickey_from_bytes(
    ): Short
    fun uniffi_xentrop_core_checksum_constructor_ffisigningkeypair_from_private_key(
    ): Short
    fun uniffi_xentrop_core_checksum_constructor_ffisigningkeypair_generate(
    ): Short
    /**
     * Like the checksums, this cannot report failure through a call status; it only returns an
     * Int.
     */
    fun ffi_xentrop_core_uniffi_contract_version(
    ): Int
    
}
