/*
 * Tells user-started backups from scheduled ones, each with a wire string.
 */
package com.miravo.xentrop.service.backup

enum class BackupSource(val wireName: String) {
    Manual("manual"),
    Scheduled("scheduled");
}
