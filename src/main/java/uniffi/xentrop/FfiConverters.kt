package uniffi.xentrop

import com.sun.jna.Pointer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Copies bytes into a new native buffer of exactly their size.
 */
private fun rustBufferOf(bytes: ByteArray): RustBuffer.ByValue {
    val buf = RustBuffer.alloc(bytes.size.toLong())
    buf.data!!.write(0, bytes, 0, bytes.size)
    buf.len = bytes.size.toLong()
    return buf
}

/**
 * Reads a returned native buffer and frees it.
 */
private fun bytesOf(buf: RustBuffer.ByValue): ByteArray =
    try {
        buf.data?.getByteArray(0, buf.len.toInt()) ?: ByteArray(0)
    } finally {
        RustBuffer.free(buf)
    }

// Each converter moves one Kotlin type across the native boundary: lower() gives what the native
// call takes, lift() turns what it returns back into the Kotlin value.

/**
 * A byte sequence crosses as a big-endian 32-bit count followed by the bytes.
 */
internal object FfiConverterSequenceUByte {
    fun lift(value: RustBuffer.ByValue): List<UByte> {
        val buf = ByteBuffer.wrap(bytesOf(value)).order(ByteOrder.BIG_ENDIAN)
        val count = buf.getInt()
        if (count < 0 || count != buf.remaining()) {
            throw InternalException("Malformed byte sequence: count $count, ${buf.remaining()} bytes")
        }
        return List(count) { buf.get().toUByte() }
    }

    fun lower(value: List<UByte>): RustBuffer.ByValue {
        val buf = ByteBuffer.allocate(4 + value.size).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(value.size)
        value.forEach { buf.put(it.toByte()) }
        return rustBufferOf(buf.array())
    }
}

/**
 * A string crosses as its UTF-8 bytes, the buffer's length being the string's.
 */
internal object FfiConverterString {
    fun lift(value: RustBuffer.ByValue): String = String(bytesOf(value), Charsets.UTF_8)

    fun lower(value: String): RustBuffer.ByValue = rustBufferOf(value.toByteArray(Charsets.UTF_8))
}

internal object FfiConverterUInt {
    fun lift(value: Int): UInt = value.toUInt()

    fun lower(value: UInt): Int = value.toInt()
}

internal object FfiConverterULong {
    fun lower(value: ULong): Long = value.toLong()
}

internal object FfiConverterBoolean {
    fun lift(value: Byte): Boolean = value.toInt() != 0
}

/**
 * An object crosses as a handle of its own: lower() clones the handle, and the native call that
 * receives it releases that clone.
 */
internal object FfiConverterTypeFfiKeyPair {
    fun lift(value: Pointer): FfiKeyPair = FfiKeyPair(value)

    fun lower(value: FfiKeyPair): Pointer = value.uniffiClonePointer()
}

internal object FfiConverterTypeFfiPublicKey {
    fun lift(value: Pointer): FfiPublicKey = FfiPublicKey(value)

    fun lower(value: FfiPublicKey): Pointer = value.uniffiClonePointer()
}

internal object FfiConverterTypeFfiSigningKeyPair {
    fun lift(value: Pointer): FfiSigningKeyPair = FfiSigningKeyPair(value)

    fun lower(value: FfiSigningKeyPair): Pointer = value.uniffiClonePointer()
}
