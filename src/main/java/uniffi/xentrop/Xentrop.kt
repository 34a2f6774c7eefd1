/*
 * Kotlin entry points into the native xentrop library. Each public function lowers its arguments
 * through FfiConverter objects, calls the matching UniffiLib.INSTANCE function with a status
 * struct, checks that status and lifts the result. uniffiCheckCallStatus turns a non-success
 * status into an exception: the given handler builds it for code 1, and InternalException covers
 * panics and unknown codes. The trait-interface helpers work the other way round, catching Kotlin
 * exceptions and writing them into a status instead of throwing. Loading helpers choose the
 * library name and compare the library's contract number and per-function checksums with constants
 * held here, and the Xentrop object re-exposes a few calls as static methods taking ByteArray.
 */
package uniffi.xentrop

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Values stored in UniffiRustCallStatus.code; they must stay equal to the values that isSuccess,
 * isError and isPanic test for.
 */
const val UNIFFI_CALL_SUCCESS: Byte = 0
const val UNIFFI_CALL_ERROR: Byte = 1
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

/**
 * Runs block with the receiver, then destroys the receiver even if block threw, and returns
 * block's result. A null receiver skips destroy. Any Throwable from destroy is discarded, so it
 * can never replace block's exception or its return value.
 */
inline fun <T: Disposable?, R> T.use(block: (T) -> R) =
    try {
        block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

// Helpers for calling Rust

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
private inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // A fresh status for each call; the callback must pass it to the native function, which fills
    // it in.
    var status = UniffiRustCallStatus()
    val return_value = callback(status)
    // The status is read only after the callback returns, so on failure return_value is dropped
    // and the exception from uniffiCheckCallStatus propagates instead.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun<E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // Checked in the order success (0), error (1), panic (2); any other code, e.g. 3, ends in
    // InternalException with the message "Unknown rust call status: 3".
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler decides the exception type, so the caller sees the handler's type here, not
        // InternalException.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may carry its message in the error buffer; an empty buffer means no message.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a plain value
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Passes UniffiNullRustCallStatusErrorHandler for code 1; panics and unknown codes still
    // become InternalException through uniffiCheckCallStatus.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs makeCall and hands its result to writeReturn, reporting a failure by writing into
 * callStatus instead of throwing. Only kotlin.Exception is caught, so an Error such as
 * OutOfMemoryError still propagates. On success callStatus is left untouched.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn sits inside the try as well, so an exception while writing the result is
        // reported the same way as one from makeCall; if makeCall throws, writeReturn never runs.
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // The message is e.toString(), which gives the class name followed by the exception's
        // message.
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Exceptions of type E become code 1 carrying lowerError's buffer; any other exception becomes
 * code 2 carrying its toString text. E is reified so that the is E test can run at runtime.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // Example: with E = IOException, a thrown FileNotFoundException takes this branch, while
        // an IllegalStateException falls to the else branch.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// Library loading and initialization checks.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The property name is built from componentName; for example, "xentrop" gives
    // uniffi.component.xentrop.libraryOverride, and any value it holds is returned unchanged.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // Without an override the name is fixed and does not depend on componentName.
    return "uniffi_xentrop"
}

/**
 * Lib is reified so that its Class can be handed to JNA's Native.load along with the resolved
 * name; load failures propagate to the caller.
 */
private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * Compares the expected contract number with the one the loaded library reports and throws
 * RuntimeException on any difference; equal values return without effect.
 */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 26
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_xentrop_core_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}


/**
 * Asks the library for a checksum for each exported function, method and constructor, and compares
 * each one with the constant held here. The first mismatch throws, so later mismatches go
 * unchecked, and the message does not say which entry differed.
 */
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    if (lib.uniffi_xentrop_core_checksum_func_decrypt_data() != 23671.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_derive_call_media_keys_v1() != 11577.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_derive_key() != 23659.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_derive_shared_mailbox() != 19822.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Negative constants are put in parentheses before toShort, because unary minus on a Short
    // yields an Int in Kotlin, and comparing that Int with the Short checksum would not compile.
    if (lib.uniffi_xentrop_core_checksum_func_direct_decrypt() != (-6098).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_direct_encrypt() != (-1880).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_encrypt_data() != (-23309).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_inbox_seal_decrypt() != (-19061).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_inbox_seal_encrypt() != (-9984).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_protocol_version() != 5964.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_random_bytes() != (-2786).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_verify_ed25519_signature() != (-22647).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_func_version() != (-16069).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Methods are checked after the free functions and before the constructors; the order only
    // decides which mismatch throws first.
    if (lib.uniffi_xentrop_core_checksum_method_ffikeypair_private_key_bytes() != 19448.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_method_ffikeypair_public_key_base64() != 12654.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_method_ffikeypair_public_key_bytes() != 5055.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_method_ffipublickey_to_base64() != 10055.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_method_ffipublickey_to_bytes() != 18273.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_method_ffisigningkeypair_private_key_bytes() != 3719.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_method_ffisigningkeypair_sign() != (-26818).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_method_ffisigningkeypair_verify() != (-13186).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_method_ffisigningkeypair_verifying_key_bytes() != (-8320).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_constructor_ffikeypair_from_private_and_public_key() != (-13525).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_constructor_ffikeypair_from_private_key() != (-12661).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_constructor_ffikeypair_generate() != (-32086).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_constructor_ffipublickey_from_base64() != 18379.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_constructor_ffipublickey_from_bytes() != 27045.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_constructor_ffisigningkeypair_from_private_key() != (-28087).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_xentrop_core_checksum_constructor_ffisigningkeypair_generate() != (-4650).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Uses the JDK Cleaner when it is available, otherwise the JNA-based cleaner.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner {
    return try {
        // Only the class lookup chooses the cleaner; any exception other than
        // ClassNotFoundException, including one thrown by either constructor, propagates.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // As a backup use the Uniffi JNA cleaner.
        UniffiJnaCleaner()
    }
}



/**
 * Decrypt data with a symmetric key
 */
@Throws(Exception::class)
fun `decryptData`(`key`: List<UByte>, `ciphertext`: List<UByte>, `associatedData`: List<UByte>): List<UByte> {
    // The unqualified Exception is passed here as a UniffiRustCallStatusErrorHandler, so a code 1
    // status is thrown as whatever its lift returns. The arguments are lowered left to right
    // before the native call, and the result is lifted only after a success status; the functions
    // below follow the same pattern.
    return FfiConverterSequenceUByte.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_decrypt_data(
        FfiConverterSequenceUByte.lower(`key`),FfiConverterSequenceUByte.lower(`ciphertext`),FfiConverterSequenceUByte.lower(`associatedData`),_status)
})
}


/**
 * Derive call media encryption keys (caller -> callee) v1.
 */
@Throws(Exception::class)
fun `deriveCallMediaKeysV1`(`rootSecret`: List<UByte>, `callId`: String, `callerPublicKey`: List<UByte>, `calleePublicKey`: List<UByte>): List<UByte> {
    // callId is lowered as a string rather than as bytes; all derived key material comes back as
    // one byte sequence, and nothing here splits it.
    return FfiConverterSequenceUByte.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_derive_call_media_keys_v1(
        FfiConverterSequenceUByte.lower(`rootSecret`),FfiConverterString.lower(`callId`),FfiConverterSequenceUByte.lower(`callerPublicKey`),FfiConverterSequenceUByte.lower(`calleePublicKey`),_status)
})
}


/**
 * Derive a key of the given length
 */
@Throws(Exception::class)
fun `deriveKey`(`inputKeyMaterial`: List<UByte>, `salt`: List<UByte>, `info`: List<UByte>, `length`: UInt): List<UByte> {
    // length passes through FfiConverterUInt unchanged, and no check on the size of the result is
    // made here.
    return FfiConverterSequenceUByte.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_derive_key(
        FfiConverterSequenceUByte.lower(`inputKeyMaterial`),FfiConverterSequenceUByte.lower(`salt`),FfiConverterSequenceUByte.lower(`info`),FfiConverterUInt.lower(`length`),_status)
})
}


/**
 * Derive a shared mailbox ID from two identities and an epoch
 */
@Throws(Exception::class)
fun `deriveSharedMailbox`(`myIdentity`: FfiKeyPair, `theirPublicKey`: FfiPublicKey, `epoch`: ULong): String {
    // Both key objects go through their FfiConverterType converters and epoch goes in as an
    // unsigned 64-bit value; the mailbox ID comes back as a string.
    return FfiConverterString.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_derive_shared_mailbox(
        FfiConverterTypeFfiKeyPair.lower(`myIdentity`),FfiConverterTypeFfiPublicKey.lower(`theirPublicKey`),FfiConverterULong.lower(`epoch`),_status)
})
}


/**
 * Decrypt a message for direct communication
 */
@Throws(Exception::class)
fun `directDecrypt`(`myIdentity`: FfiKeyPair, `theirPublicKey`: FfiPublicKey, `encrypted`: List<UByte>): List<UByte> {
    // The arguments come in the same order as in directEncrypt: own key pair, the peer's public
    // key, then the payload.
    return FfiConverterSequenceUByte.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_direct_decrypt(
        FfiConverterTypeFfiKeyPair.lower(`myIdentity`),FfiConverterTypeFfiPublicKey.lower(`theirPublicKey`),FfiConverterSequenceUByte.lower(`encrypted`),_status)
})
}


/**
 * Encrypt a message for direct communication
 */
@Throws(Exception::class)
fun `directEncrypt`(`myIdentity`: FfiKeyPair, `theirPublicKey`: FfiPublicKey, `plaintext`: List<UByte>): List<UByte> {
    return FfiConverterSequenceUByte.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_direct_encrypt(
        FfiConverterTypeFfiKeyPair.lower(`myIdentity`),FfiConverterTypeFfiPublicKey.lower(`theirPublicKey`),FfiConverterSequenceUByte.lower(`plaintext`),_status)
})
}


/**
 * Encrypt data with a symmetric key
 */
@Throws(Exception::class)
fun `encryptData`(`key`: List<UByte>, `plaintext`: List<UByte>, `associatedData`: List<UByte>): List<UByte> {
    return FfiConverterSequenceUByte.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_encrypt_data(
        FfiConverterSequenceUByte.lower(`key`),FfiConverterSequenceUByte.lower(`plaintext`),FfiConverterSequenceUByte.lower(`associatedData`),_status)
})
}


/**
 * Decrypt a sealed inbox blob using the recipient identity.
 */
@Throws(Exception::class)
fun `inboxSealDecrypt`(`recipientIdentity`: FfiKeyPair, `sealedBlob`: List<UByte>): List<UByte> {
    // Only the recipient's key pair and the blob are passed; no sender key goes in.
    return FfiConverterSequenceUByte.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_inbox_seal_decrypt(
        FfiConverterTypeFfiKeyPair.lower(`recipientIdentity`),FfiConverterSequenceUByte.lower(`sealedBlob`),_status)
})
}


/**
 * Seal an inbox envelope for a recipient.
 */
@Throws(Exception::class)
fun `inboxSealEncrypt`(`senderIdentity`: FfiKeyPair, `senderSigningKey`: FfiSigningKeyPair, `recipientPublicKey`: FfiPublicKey, `messageId`: String, `envelope`: List<UByte>): List<UByte> {
    // Lowers both sender key objects, the recipient key, the string messageId and the envelope
    // bytes, in that order.
    return FfiConverterSequenceUByte.lift(
    uniffiRustCallWithError(Exception) { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_inbox_seal_encrypt(
        FfiConverterTypeFfiKeyPair.lower(`senderIdentity`),FfiConverterTypeFfiSigningKeyPair.lower(`senderSigningKey`),FfiConverterTypeFfiPublicKey.lower(`recipientPublicKey`),FfiConverterString.lower(`messageId`),FfiConverterSequenceUByte.lower(`envelope`),_status)
})
}


/**
 * Get protocol version
 */
fun `protocolVersion`(): UInt {
    // Uses uniffiRustCall and declares no error type, so only a panic or an unknown status can
    // make it throw; the same applies to the three functions below.
    return FfiConverterUInt.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_protocol_version(_status)
})
}


/**
 * Generate random bytes
 */
fun `randomBytes`(`length`: UInt): List<UByte> {
    // length is lowered as an unsigned 32-bit value, and the lifted list is returned without a
    // size check.
    return FfiConverterSequenceUByte.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_random_bytes(
        FfiConverterUInt.lower(`length`),_status)
})
}


/**
 * Verify an Ed25519 signature
 */
fun `verifyEd25519Signature`(`publicKey`: List<UByte>, `message`: List<UByte>, `signature`: List<UByte>): Boolean {
    // A status other than success surfaces only as InternalException; otherwise the lifted Boolean
    // is returned.
    return FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_verify_ed25519_signature(
        FfiConverterSequenceUByte.lower(`publicKey`),FfiConverterSequenceUByte.lower(`message`),FfiConverterSequenceUByte.lower(`signature`),_status)
})
}


/**
 * Get library version
 */
fun `version`(): String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xentrop_core_fn_func_version(_status)
})
}

object Xentrop {
    /**
     * Loads the native library, which runs the contract-version and checksum checks; 0 when they
     * pass, and the load or check failure is thrown otherwise.
     */
    @JvmStatic
    fun initLibrary(): Int {
        // The bare expression is there only for the side effect of touching INSTANCE.
        UniffiLib.INSTANCE
        return 0
    }

    @JvmStatic
    fun version(): String {
        // Fully qualified because an unqualified version() inside this object would resolve to
        // this member and recurse without end; the other delegating members are qualified for the
        // same reason.
        return uniffi.xentrop.version()
    }

    @JvmStatic
    fun protocolVersion(): UInt {
        return uniffi.xentrop.protocolVersion()
    }

    @JvmStatic
    fun randomBytes(length: UInt): List<UByte> {
        return uniffi.xentrop.randomBytes(length)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun deriveKey(inputKeyMaterial: ByteArray, salt: ByteArray?, info: ByteArray?, length: UInt): ByteArray {
        // A null salt or info becomes an empty array; for example, deriveKey(ikm, null, null, 32u)
        // sends two empty lists and a length of 32. Every array is copied into a List<UByte>, and
        // the result is copied back into a ByteArray.
        return uniffi.xentrop.deriveKey(
            inputKeyMaterial.toUByteList(),
            (salt ?: ByteArray(0)).toUByteList(),
            (info ?: ByteArray(0)).toUByteList(),
            length
        ).toByteArrayCompat()
    }

    @JvmStatic
    @Throws(Exception::class)
    fun deriveCallMediaKeysV1(
        rootSecret: ByteArray,
        callId: String,
        callerPublicKey: ByteArray,
        calleePublicKey: ByteArray
    ): ByteArray {
        // Only the byte arguments are converted; callId passes through as a String.
        return uniffi.xentrop.deriveCallMediaKeysV1(
            rootSecret.toUByteList(),
            callId,
            callerPublicKey.toUByteList(),
            calleePublicKey.toUByteList()
        ).toByteArrayCompat()
    }
}
