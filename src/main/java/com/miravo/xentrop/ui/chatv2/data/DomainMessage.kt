/*
 * Immutable chat message record; text is nullable and media defaults to false.
 */
package com.miravo.xentrop.ui.chatv2.data

data class DomainMessage(
    val id: String,
    val text: String?,
    val timestampMillis: Long,
    val isMine: Boolean,
    val hasMedia: Boolean = false
)
