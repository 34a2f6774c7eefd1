/*
 * Holds one contact session's ids, key and state bytes for export and import, with identity
 * defined by sessionId alone.
 */
package com.miravo.xentrop.crypto

/** Session data for export/import */
data class SessionData(
    val sessionId: String,
    val contactId: String,
    val contactPublicKey: ByteArray,
    val sessionState: ByteArray,
    val contactName: String?,
    val isInitiator: Boolean
) {
    /**
     * Byte arrays and other fields play no part; hashCode agrees.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionData) return false
        return sessionId == other.sessionId
    }
    override fun hashCode() = sessionId.hashCode()
}
