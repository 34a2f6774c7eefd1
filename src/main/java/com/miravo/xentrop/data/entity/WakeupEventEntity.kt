package com.miravo.xentrop.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One structured event emitted along the wake path.
 * [correlationId] ties together the events that belong to the same wake.
 */
@Entity(tableName = "wakeup_events")
data class WakeupEventEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "observedAt")
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "calibrationCorrelationId")
    val correlationId: String,
    /** Emitting component. */
    val source: String,
    /** High-level area the event belongs to. */
    val subsystem: String,
    /** Specific event name. */
    val event: String,
    /** Outcome of the event. */
    val result: String,
    /** Machine-readable cause; null when there is none. */
    val reasonCode: String? = null,
    /** Hash of the call id rather than the raw id. */
    val callIdHash: String? = null,
    val conversationIdHash: String? = null,
    val deviceState: String? = null,
    val detailsJson: String? = null
)
