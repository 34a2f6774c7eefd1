package uniffi.xentrop

object Xentrop {
    @JvmStatic
    fun version(): String {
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
        // Null salt or info is sent as an empty list, so null and an empty array derive the same
        // key.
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
        // Arrays are widened to List<UByte> for the binding, and the result is narrowed back.
        return uniffi.xentrop.deriveCallMediaKeysV1(
            rootSecret.toUByteList(),
            callId,
            callerPublicKey.toUByteList(),
            calleePublicKey.toUByteList()
        ).toByteArrayCompat()
    }
}
