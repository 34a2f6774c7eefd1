/*
 * Applies quick edits to media picked for preview and writes each result to a new file under a
 * cache subdirectory, returning a FileProvider content URI. Image edits decode the source into a
 * Bitmap, rotate or crop it, and re-encode it as JPEG at quality 92. Video edits remux without
 * re-encoding: one extractor lists the tracks, the kept video and audio tracks are registered on
 * an MP4 muxer, and then each track is copied in turn by its own extractor, optionally stopping
 * after 30 seconds. All five public functions run on Dispatchers.IO and return null when the
 * source can't be read or the output can't be written.
 */
package com.miravo.xentrop.ui.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaPreviewEditing {
    private const val TAG = "MediaPreviewEditing"
    /**
     * Thirty seconds in microseconds, compared against each sample's presentation time in
     * copyTrack.
     */
    private const val TRIM_DURATION_US = 30_000_000L

    suspend fun rotateImage(context: Context, uri: Uri): Uri? = withContext(Dispatchers.IO) {
        val bitmap = decodeBitmap(context, uri) ?: return@withContext null
        val matrix = Matrix().apply { postRotate(90f) }
        // With filter=true the rotated pixels are smoothed, and width and height swap, so 400x300
        // becomes 300x400.
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        writeEditedBitmap(context, rotated, "rotated")
    }

    suspend fun cropImageSquare(context: Context, uri: Uri): Uri? = withContext(Dispatchers.IO) {
        val bitmap = decodeBitmap(context, uri) ?: return@withContext null
        // Centered square: for 400x300, side is 300, x is 50 and y is 0.
        val side = minOf(bitmap.width, bitmap.height)
        val x = ((bitmap.width - side) / 2).coerceAtLeast(0)
        val y = ((bitmap.height - side) / 2).coerceAtLeast(0)
        val cropped = Bitmap.createBitmap(bitmap, x, y, side, side)
        writeEditedBitmap(context, cropped, "crop")
    }

    suspend fun cropImage(
        context: Context,
        uri: Uri,
        crop: NormalizedCropRect,
    ): Uri? = withContext(Dispatchers.IO) {
        val bitmap = decodeBitmap(context, uri) ?: return@withContext null
        // Example on a 1000 px wide bitmap: left 0.5 and right 0.3 give x=500 and right=300, so
        // the width of -200 is raised to 24, which is still inside the 500 px left of x.
        val x = (crop.left.coerceIn(0f, 0.98f) * bitmap.width).toInt()
        val y = (crop.top.coerceIn(0f, 0.98f) * bitmap.height).toInt()
        val right = (crop.right.coerceIn(0.02f, 1f) * bitmap.width).toInt()
        val bottom = (crop.bottom.coerceIn(0.02f, 1f) * bitmap.height).toInt()
        // At least 24 px per side, but never past the bitmap edge.
        val width = (right - x).coerceAtLeast(24).coerceAtMost(bitmap.width - x)
        val height = (bottom - y).coerceAtLeast(24).coerceAtMost(bitmap.height - y)
        val cropped = Bitmap.createBitmap(bitmap, x, y, width, height)
        writeEditedBitmap(context, cropped, "crop")
    }

    suspend fun trimVideo(context: Context, uri: Uri): Uri? = withContext(Dispatchers.IO) {
        remuxVideo(context, uri, muteAudio = false, maxDurationUs = TRIM_DURATION_US)
    }

    suspend fun muteVideo(context: Context, uri: Uri): Uri? = withContext(Dispatchers.IO) {
        remuxVideo(context, uri, muteAudio = true, maxDurationUs = null)
    }

    private fun decodeBitmap(context: Context, uri: Uri): Bitmap? {
        return try {
            // Yields null if the resolver gives no stream or the bytes don't decode; use closes
            // the stream either way.
            context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        } catch (e: Exception) {
            Log.w(TAG, "Bitmap decode failed: ${e.message}")
            null
        }
    }

    private fun writeEditedBitmap(context: Context, bitmap: Bitmap, label: String): Uri? {
        return try {
            // The label becomes the file suffix, so rotated and cropped outputs can be told apart
            // in the cache directory.
            val out = previewFile(context, "$label.jpg")
            out.outputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream)
            }
            fileUri(context, out)
        } catch (e: Exception) {
            Log.w(TAG, "Bitmap write failed: ${e.message}")
            null
        }
    }

    private fun remuxVideo(
        context: Context,
        uri: Uri,
        muteAudio: Boolean,
        maxDurationUs: Long?,
    ): Uri? {
        // Only a path so far; nothing is written until the muxer is created.
        val out = previewFile(context, if (muteAudio) "muted.mp4" else "trimmed.mp4")
        var muxer: MediaMuxer? = null
        val extractors = mutableListOf<MediaExtractor>()
        try {
            // A null descriptor falls through to the elvis below and returns null.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                val extractor = MediaExtractor().apply { setDataSource(pfd.fileDescriptor) }
                extractors += extractor
                val tracks = mutableListOf<TrackCopy>()
                for (index in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(index)
                    val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                    val isAudio = mime.startsWith("audio/")
                    // Keeps video tracks and, unless muting, audio tracks; every other track type
                    // is dropped.
                    if ((mime.startsWith("video/") || isAudio) && !(muteAudio && isAudio)) {
                        tracks += TrackCopy(index, format)
                    }
                }
                // Without a video track there is nothing to remux; this return still runs the
                // finally block, which releases the listing extractor.
                if (tracks.none { it.mime.startsWith("video/") }) return null

                val muxerValue = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer = muxerValue
                // Every track must be added before start(), and the muxer index is stored for
                // copyTrack.
                tracks.forEach { track ->
                    track.targetTrack = muxerValue.addTrack(track.format)
                }
                muxerValue.start()
                // Each track is copied through its own extractor.
                for (track in tracks) {
                    // A fresh extractor per track starts at time 0 with only that track selected,
                    // so tracks are written one after another.
                    val copyExtractor = MediaExtractor().apply { setDataSource(pfd.fileDescriptor) }
                    copyExtractor.selectTrack(track.sourceTrack)
                    copyExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    extractors += copyExtractor
                    copyTrack(copyExtractor, muxerValue, track.targetTrack, maxDurationUs)
                }
            } ?: return null
            // stop() finalizes the file; if it fails, the output is not playable.
            muxer?.stop()
            // FileProvider rejects files outside its configured paths; that exception is caught
            // below.
            return if (out.exists() && out.length() > 0L) fileUri(context, out) else null
        } catch (e: Exception) {
            Log.w(TAG, "Video remux failed: ${e.message}")
            // Removes any partial file the muxer left behind.
            out.delete()
            return null
        } finally {
            // runCatching absorbs errors from stopping a muxer that was already stopped above or
            // never started.
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            extractors.forEach { runCatching { it.release() } }
        }
    }

    private fun copyTrack(
        extractor: MediaExtractor,
        muxer: MediaMuxer,
        targetTrack: Int,
        maxDurationUs: Long?,
    ) {
        // One 1 MiB buffer is reused for every sample and cleared after each write.
        val buffer = ByteBuffer.allocate(1024 * 1024)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val sampleTime = extractor.sampleTime
            // sampleTime is negative at end of track; with a limit, a sample at exactly 30_000_000
            // is kept and the next one past it ends the copy.
            if (sampleTime < 0 || (maxDurationUs != null && sampleTime > maxDurationUs)) break
            val sampleSize = extractor.readSampleData(buffer, 0)
            if (sampleSize < 0) break
            // Passing the extractor's flags keeps sync-frame markings in the output.
            info.set(0, sampleSize, sampleTime, extractor.sampleFlags)
            muxer.writeSampleData(targetTrack, buffer, info)
            buffer.clear()
            extractor.advance()
        }
    }

    private fun previewFile(context: Context, suffix: String): File {
        val dir = File(context.cacheDir, "media_preview_edits").apply { mkdirs() }
        // The millisecond prefix keeps outputs from successive edits apart.
        return File(dir, "${System.currentTimeMillis()}_$suffix")
    }

    private fun fileUri(context: Context, file: File): Uri {
        // The authority is the app's package name plus ".fileprovider".
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /**
     * Links a source track index and its format to the muxer index, which stays -1 until addTrack
     * assigns it.
     */
    private data class TrackCopy(
        val sourceTrack: Int,
        val format: MediaFormat,
        var targetTrack: Int = -1,
    ) {
        /**
         * Read once from the format so the video-track check doesn't query it again.
         */
        val mime: String = format.getString(MediaFormat.KEY_MIME).orEmpty()
    }
}
