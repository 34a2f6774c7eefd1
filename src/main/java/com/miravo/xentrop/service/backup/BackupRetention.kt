/*
 * Maps retention choices to stored wire names, and fromWireName falls back to KeepLast3 for null
 * or unknown names.
 */
package com.miravo.xentrop.service.backup

enum class BackupRetention(val wireName: String) {
    KeepLast3("keep_last_3"),
    KeepLast7("keep_last_7"),
    KeepLast30Days("keep_last_30_days"),
    KeepForever("keep_forever");
    companion object { fun fromWireName(value: String?) = entries.firstOrNull { it.wireName == value } ?: KeepLast3 }
}
