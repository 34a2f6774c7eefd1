/*
 * Groups a relay URL, a name and an optional certPin for a backup.
 */
package com.miravo.xentrop.service.backup

data class BackupEnvironmentSnapshot(
    val relayUrl: String,
    val name: String,
    val certPin: String?
)
