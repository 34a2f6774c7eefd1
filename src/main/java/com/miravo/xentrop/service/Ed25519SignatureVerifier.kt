/*
 * A check that is true only when the signature matches the message and public key.
 */
package com.miravo.xentrop.service

internal fun interface Ed25519SignatureVerifier {
    fun verify(
        publicKey: ByteArray,
        message: ByteArray,
        signature: ByteArray,
    ): Boolean
}
