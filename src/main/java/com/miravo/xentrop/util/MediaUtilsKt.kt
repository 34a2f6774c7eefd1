/*
 * Provides Compose state for whether a file is ready, meaning an absolute path to an existing,
 * non-empty file with no "<path>.tmp" sibling. Each function checks once per path and returns a
 * fixed state if the file is already ready. Otherwise it polls from produceState with growing
 * delays, and restarts when the path changes.
 */
@file:JvmName("MediaUtilsKt")

package com.miravo.xentrop.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

private fun isFileReady(path: String): Boolean {
    if (!path.startsWith("/")) return false
    val file = java.io.File(path)
    if (!file.exists() || file.length() <= 0L) return false
    val tmpFile = java.io.File(path + ".tmp")
    if (tmpFile.exists()) return false
    return true
}

@Composable
fun rememberFileMissing(path: String): State<Boolean> {
    val isReady = remember(path) { isFileReady(path) }

    if (isReady) {
        return remember(path) { mutableStateOf(false) }
    }

    return produceState(initialValue = false, path) {
        if (!path.startsWith("/")) {
            // Non-absolute paths are never polled: "relay:" and "s3:" paths count as not missing,
            // and any other form counts as missing at once.
            value = !path.startsWith("relay:") && !path.startsWith("s3:")
            return@produceState
        }
        var totalDelay = 0L
        val maxDelay = 30000L
        var interval = 200L
        while (!value && totalDelay < maxDelay) {
            if (isFileReady(path)) {
                value = false
                return@produceState
            }
            kotlinx.coroutines.delay(interval)
            totalDelay += interval
            // Delays run 200, 400, 800, 1600, 3200, then 5000 ms, so waiting stops at 31200 ms
            // against the 30000 ms cap.
            interval = minOf(interval * 2, 5000L)
        }
        // Rechecks after the last delay so a file that appeared during it is not reported missing.
        if (!isFileReady(path)) value = true
    }
}

@Composable
fun rememberFileReady(path: String): State<Boolean> {
    val isReady = remember(path) { isFileReady(path) }

    if (isReady) {
        return remember(path) { mutableStateOf(true) }
    }

    return produceState(initialValue = false, path) {
        if (!path.startsWith("/")) return@produceState

        var totalDelay = 0L
        val maxDelay = 120000L
        var interval = 200L
        while (!value && totalDelay < maxDelay) {
            value = isFileReady(path)
            if (!value) {
                kotlinx.coroutines.delay(interval)
                totalDelay += interval
                interval = minOf(interval * 2, 5000L)
            }
        }
    }
}
