/*
 * Default media settings: auto-download on Wi-Fi only, keep media seven days, pause when storage
 * is low.
 */
package com.miravo.xentrop.service.media

data class MediaStoragePolicyState(
    val autoDownloadWifi: Boolean = true,
    val autoDownloadMobile: Boolean = false,
    val keepDays: Int = 7,
    val pauseOnLowStorage: Boolean = true
)
