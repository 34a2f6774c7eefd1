/*
 * Describes a candidate backup file by uri string, name, byte size and lastModified value.
 */
package com.miravo.xentrop.service.backup

data class BackupFileSuggestion(
    val uri: String,
    val name: String,
    val sizeBytes: Long,
    val lastModified: Long
)
