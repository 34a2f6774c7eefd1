/*
 * Room row pairing a stored contact's public key with a candidate key that arrived for the same
 * phone number, plus the candidate's optional display name and relay id. Status is an Int from the
 * companion constants and starts as pending. The indexes let rows be looked up by phone, contact
 * or status and ordered by sighting time.
 */
package com.miravo.xentrop.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Holds a quarantined key-change candidate for an existing contact.
 */
@Entity(
    tableName = "identity_conflicts",
    indices = [
        Index("phone_number"),
        Index("existing_contact_id"),
        Index("status"),
        Index("first_seen_at"),
        Index("last_seen_at")
    ]
)
/**
 * Both timestamps default to the clock when the object is built, so a repeat sighting must pass
 * lastSeenAt explicitly, while copy keeps the old firstSeenAt.
 */
data class IdentityConflictEntity(
    @PrimaryKey
    val id: String,

    @ColumnInfo(name = "phone_number")
    val phoneNumber: String,

    @ColumnInfo(name = "existing_contact_id")
    val existingContactId: String,

    @ColumnInfo(name = "existing_public_key")
    val existingPublicKey: ByteArray,

    @ColumnInfo(name = "candidate_public_key")
    val candidatePublicKey: ByteArray,

    @ColumnInfo(name = "candidate_display_name")
    val candidateDisplayName: String? = null,

    @ColumnInfo(name = "candidate_relay_id")
    val candidateRelayId: String? = null,

    @ColumnInfo(name = "status")
    val status: Int = STATUS_PENDING,

    @ColumnInfo(name = "first_seen_at")
    val firstSeenAt: Long = System.currentTimeMillis(),

    @ColumnInfo(name = "last_seen_at")
    val lastSeenAt: Long = System.currentTimeMillis()
) {
    /**
     * Codes for the status column: a row built without a status is stored as 0 (pending).
     */
    companion object {
        const val STATUS_PENDING = 0
        const val STATUS_ACCEPTED = 1
        const val STATUS_REJECTED = 2
    }
}
