/*
 * Converts between a signed ByteArray and a List<UByte> by reinterpreting each byte's bits, and
 * adds ByteArray forms of the key accessors.
 */
package uniffi.xentrop

/**
 * Compatibility for UniFFI bindings which expose bytes as List<UByte>.
 */

fun ByteArray.toUByteList(): List<UByte> = this.map { it.toUByte() }

/**
 * Reverses toUByteList by keeping each UByte's low 8 bits, so 255 becomes -1; size and order are
 * preserved.
 */
fun List<UByte>.toByteArrayCompat(): ByteArray = ByteArray(this.size) { index ->
    this[index].toByte()
}

fun FfiKeyPair.publicKeyByteArray(): ByteArray = publicKeyBytes().toByteArrayCompat()

fun FfiKeyPair.privateKeyByteArray(): ByteArray = privateKeyBytes().toByteArrayCompat()

fun FfiPublicKey.toByteArray(): ByteArray = toBytes().toByteArrayCompat()

fun FfiSigningKeyPair.privateKeyByteArray(): ByteArray = privateKeyBytes().toByteArrayCompat()

fun FfiSigningKeyPair.verifyingKeyByteArray(): ByteArray = verifyingKeyBytes().toByteArrayCompat()
