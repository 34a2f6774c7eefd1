/*
 * Keeps media auto-download settings in a private SharedPreferences file and derives decisions
 * from them: retention time, whether to pause on low storage, and why automatic download is
 * blocked on the current network. Every helper calls load again instead of caching, so a save is
 * seen by the next call.
 */
package com.miravo.xentrop.service.media

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object MediaStoragePolicy {
    private const val DEFAULT_KEEP_DAYS = 7
    /**
     * 300 MiB, that is 314,572,800 bytes.
     */
    private const val LOW_STORAGE_THRESHOLD_BYTES = 300L * 1024L * 1024L

    private const val PREFS = "media_storage_policy"
    private const val AUTO_WIFI = "auto_download_wifi"
    private const val AUTO_MOBILE = "auto_download_mobile"
    private const val KEEP_DAYS = "keep_days"
    private const val PAUSE_LOW_STORAGE = "pause_low_storage"

    fun load(context: Context): MediaStoragePolicyState {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return MediaStoragePolicyState(
            autoDownloadWifi = prefs.getBoolean(AUTO_WIFI, true),
            autoDownloadMobile = prefs.getBoolean(AUTO_MOBILE, false),
            keepDays = prefs.getInt(KEEP_DAYS, DEFAULT_KEEP_DAYS).coerceIn(1, 365),
            pauseOnLowStorage = prefs.getBoolean(PAUSE_LOW_STORAGE, true)
        )
    }

    fun save(context: Context, state: MediaStoragePolicyState) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(AUTO_WIFI, state.autoDownloadWifi)
            .putBoolean(AUTO_MOBILE, state.autoDownloadMobile)
            .putInt(KEEP_DAYS, state.keepDays.coerceIn(1, 365))
            .putBoolean(PAUSE_LOW_STORAGE, state.pauseOnLowStorage)
            .apply()
    }

    fun retentionMs(context: Context): Long {
        // The default of 7 days gives 7 × 86,400,000 = 604,800,000 ms; Long arithmetic keeps the
        // 365-day maximum of 31,536,000,000 ms from overflowing Int.
        return load(context).keepDays.toLong() * 24L * 60L * 60L * 1000L
    }

    fun isLowStorage(context: Context): Boolean {
        val usableBytes = context.filesDir.usableSpace
        // A usable space of 0 falls outside the range and counts as not low; only values from 1
        // byte up to just under 300 MiB count as low.
        return usableBytes in 1 until LOW_STORAGE_THRESHOLD_BYTES
    }

    fun shouldPauseDownloads(context: Context): Boolean {
        return load(context).pauseOnLowStorage && isLowStorage(context)
    }

    fun automaticDownloadBlockReason(context: Context): String? {
        val local = load(context)
        // A missing ConnectivityManager, active network or capabilities all give the same waiting
        // message before any setting is consulted.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "Waiting for network"
        val network = cm.activeNetwork ?: return "Waiting for network"
        val caps = cm.getNetworkCapabilities(network) ?: return "Waiting for network"
        // Ethernet and any unmetered network are treated like Wi-Fi.
        val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val isMobile = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The checks fall through in order, so an unmetered cellular network must pass both the
        // Wi-Fi and the mobile settings. A network that is neither type follows the Wi-Fi setting,
        // and null means downloading is allowed.
        return when {
            isWifi && !local.autoDownloadWifi -> "Auto-download on Wi-Fi is off"
            isMobile && !local.autoDownloadMobile -> "Mobile auto-download is off"
            !isWifi && !isMobile && !local.autoDownloadWifi -> "Auto-download is off on this network"
            else -> null
        }
    }
}
