/*
 * Room entity for one call-history row in the "calls" table, keyed by a string id, with type,
 * direction and status stored as integer codes defined in the companion.
 */
package com.miravo.xentrop.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Call log entity for call history
 */
@Entity(tableName = "calls")
data class CallEntity(
    @PrimaryKey
    val id: String,
    
    val contactId: String,
    
    val conversationId: String,
    
    val contactName: String?,
    
    val type: Int = TYPE_VOICE, // 0=voice, 1=video
    val direction: Int = DIRECTION_OUTGOING, // 0=outgoing, 1=incoming
    val status: Int = STATUS_MISSED, // 0=missed, 1=completed, 2=rejected, 3=no_answer
    
    val duration: Long = 0, // Call duration
    
    val timestamp: Long = System.currentTimeMillis(),

    val wasAcknowledged: Boolean = false
) {
    /**
     * The codes are plain Ints, and the entity does not check that stored values fall within them.
     */
    companion object {
        const val TYPE_VOICE = 0
        const val TYPE_VIDEO = 1
        
        const val DIRECTION_OUTGOING = 0
        const val DIRECTION_INCOMING = 1
        
        /**
         * Missed is the default status, so a row built without a status counts as missed.
         */
        const val STATUS_MISSED = 0
        const val STATUS_COMPLETED = 1
        const val STATUS_REJECTED = 2
        const val STATUS_NO_ANSWER = 3
    }
}
