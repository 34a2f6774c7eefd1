/*
 * Carries two key pairs as ByteArray fields; the generated equals compares these arrays by
 * reference, not by content.
 */
package com.miravo.xentrop.service.backup

data class BackupIdentitySnapshot(
    val publicKey: ByteArray,
    val privateKey: ByteArray,
    val signingPublicKey: ByteArray,
    val signingPrivateKey: ByteArray
)
