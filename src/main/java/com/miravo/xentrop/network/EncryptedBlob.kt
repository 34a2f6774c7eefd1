package com.miravo.xentrop.network

/**
 * An encrypted blob; equality and hashing use only its id.
 */
data class EncryptedBlob(
    val id: String,
    val data: ByteArray,
    val timestamp: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncryptedBlob) return false
        
        // Blobs with the same id are equal even when data or timestamp differ, and hashCode must
        // stay id-only to match.
        return id == other.id
    }
    
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
