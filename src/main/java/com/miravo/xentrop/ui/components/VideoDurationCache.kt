/*
 * Reads a video's duration on the IO dispatcher and stores it in a Compose state map keyed by
 * path.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cacheVideoDuration(videoDurations: SnapshotStateMap<String, String>, path: String) {
    val duration = withContext(Dispatchers.IO) { videoDuration(path) }
    // A failed read yields an empty string and is not stored, so the path stays absent and can be
    // read again later.
    if (duration.isNotEmpty()) {
        videoDurations[path] = duration
    }
}
