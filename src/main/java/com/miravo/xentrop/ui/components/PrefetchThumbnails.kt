package com.miravo.xentrop.ui.components

/**
 * Prefetch thumbnails for a range of media items.
 *
 * Enqueues Coil thumbnail requests for a given index range, skipping videos.
 */
class PrefetchThumbnails(
    private val startIdx: Int,
    private val endIdx: Int,
    private val mediaPaths: List<String>,
    private val context: android.content.Context,
    private val imageLoader: coil.ImageLoader,
) {
    suspend operator fun invoke() {
        // endIdx is exclusive and must not exceed mediaPaths.size. If startIdx >= endIdx, nothing
        // is requested.
        for (i in startIdx until endIdx) {
            val path = mediaPaths[i]
            if (!com.miravo.xentrop.util.MediaUtils.isVideoPath(path)) {
                val thumbRequest = coil.request.ImageRequest.Builder(context)
                    .data(java.io.File(path))
                    .size(720, 720)
                    .build()
                // Enqueue returns at once and nothing awaits the result, so this loop never waits
                // on decoding.
                imageLoader.enqueue(thumbRequest)
            }
        }
    }
}
