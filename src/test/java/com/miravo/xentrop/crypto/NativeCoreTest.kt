/*
 * Checks that the native bindings and their JVM paths agree. HKDF output from Xentrop.deriveKey,
 * from the private jcaHkdf method and from FfiHkdf.deriveKey must match each other and the
 * expected hex. Data sealed by encryptData must open with FfiAeadCipher and be refused once one
 * byte changes.
 */
package com.miravo.xentrop.crypto

import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import uniffi.xentrop.FfiAeadCipher
import uniffi.xentrop.FfiHkdf
import uniffi.xentrop.Xentrop
import uniffi.xentrop.encryptData
import uniffi.xentrop.toByteArrayCompat
import uniffi.xentrop.toUByteList

/** The native core stand-in and the bindings' pure-JVM paths agree byte for byte. */
class NativeCoreTest {

    @Test
    fun nativeHkdfMatchesTheJvmPathAndRfc5869() {
        // RFC 5869, test case 1
        val ikm = ByteArray(22) { 0x0b }
        val salt = ByteArray(13) { it.toByte() }
        val info = ByteArray(10) { (0xf0 + it).toByte() }
        val okm = "3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865"

        // Asks for 42 bytes, which is the length of the 84-character expected hex string.
        val native = Xentrop.deriveKey(ikm, salt, info, 42u)
        // jcaHkdf is private, so it is looked up by name and parameter types, made accessible,
        // then invoked on the FfiHkdf object.
        val jvm = FfiHkdf::class.java.getDeclaredMethod(
            "jcaHkdf", ByteArray::class.java, ByteArray::class.java, ByteArray::class.java, Int::class.java
        ).apply { isAccessible = true }.invoke(FfiHkdf, ikm, salt, info, 42) as ByteArray

        // Hex-encodes the native output for comparison with the expected string.
        assertEquals(okm, native.joinToString("") { "%02x".format(it) })
        assertArrayEquals(native, jvm)
        assertArrayEquals(native, FfiHkdf.deriveKey(ikm, salt, info, 42u))
    }

    @Test(expected = AEADBadTagException::class)
    fun jvmCipherOpensNativeCiphertextAndRefusesTampering() {
        // A random 32-byte key, converted from the binding's byte list.
        val key = Xentrop.randomBytes(32u).toByteArrayCompat()
        val aad = "salt".toByteArray()
        val sealed = encryptData(key.toUByteList(), "payload".toByteArray().toUByteList(), aad.toUByteList()).toByteArrayCompat()

        FfiAeadCipher.fromKey(key).use { cipher ->
            assertArrayEquals("payload".toByteArray(), cipher.decrypt(sealed, aad))
            // The first decrypt succeeded, so this one changed byte alone must make the next
            // decrypt throw AEADBadTagException, which the test annotation expects.
            sealed[20] = (sealed[20] + 1).toByte()
            cipher.decrypt(sealed, aad)
        }
    }
}
