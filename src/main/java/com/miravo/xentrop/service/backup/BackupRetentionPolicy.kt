/*
 * Builds and recognises automatic backup file names, and decides which backups the chosen
 * retention removes.
 */
package com.miravo.xentrop.service.backup

import java.util.Locale

/** Central policy for backup names and retention decisions. */
object BackupRetentionPolicy {
    private const val KEEP_30_DAYS_MILLIS = 30L * 24L * 60L * 60L * 1000L
    private const val AUTO_BACKUP_PREFIX = "xentrop_auto_"
    private const val XBK_SUFFIX = ".xbk"

    fun autoBackupFileName(timestamp: String): String = "$AUTO_BACKUP_PREFIX$timestamp$XBK_SUFFIX"

    fun isAutoBackupFileName(name: String?): Boolean {
        // Matching ignores case, and null names or names carrying the .pending- marker of an
        // unfinished tree write are never treated as auto backups.
        val fileName = name?.lowercase(Locale.US) ?: return false
        return fileName.startsWith(AUTO_BACKUP_PREFIX) &&
            fileName.endsWith(XBK_SUFFIX) &&
            ".pending-" !in fileName
    }

    fun shouldPrune(
        indexDescendingByModified: Int,
        lastModified: Long,
        retention: BackupRetention,
        now: Long
    ): Boolean = when (retention) {
        BackupRetention.KeepForever -> false
        // Index 0 is the newest file, so indexes 3 and up are pruned and three are kept.
        BackupRetention.KeepLast3 -> indexDescendingByModified >= 3
        BackupRetention.KeepLast7 -> indexDescendingByModified >= 7
        // Age only: with now at day 40, a file last modified on day 9 is pruned.
        BackupRetention.KeepLast30Days -> lastModified < now - KEEP_30_DAYS_MILLIS
    }
}
