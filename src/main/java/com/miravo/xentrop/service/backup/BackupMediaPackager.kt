/*
 * Builds backup manifests that list the app-owned media files attached to messages, plus small
 * JPEG previews for image and video messages, and restores base64 media and previews from a backup
 * JSON payload into app-private directories. On export, paths pass through
 * isApprovedAppOwnedMediaFile, then buildPreview decodes, shrinks to at most 48 px, compresses and
 * hashes each preview. On restore, each item's SHA-256 must match its stored hash, and
 * resolveInside keeps the output inside its directory before bytes are written. clearStagedMedia
 * deletes restored media but leaves thumbnails.
 */
package com.miravo.xentrop.service.backup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.miravo.xentrop.data.entity.MessageEntity
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.max
import org.json.JSONObject

class BackupMediaPackager(private val context: Context) {

    fun buildManifest(
        messages: List<MessageEntity>,
        options: BackupExportOptions
    ): BackupMediaManifest {
        // Messages with no local path, or whose path is not a regular file under an approved root,
        // are dropped; the size is read when the manifest is built.
        val attachments = messages
            .mapNotNull { message ->
                val path = message.mediaLocalPath ?: return@mapNotNull null
                val file = File(path)
                if (!isApprovedAppOwnedMediaFile(file) || !file.isFile) return@mapNotNull null

                BackupMediaCandidate(
                    messageId = message.id,
                    localPath = file.absolutePath,
                    sizeBytes = file.length()
                )
            }

        val previews = attachments.mapNotNull { media ->
            val message = messages.firstOrNull { it.id == media.messageId } ?: return@mapNotNull null
            buildPreview(message, File(media.localPath))
        }

        // Files are listed as metadata only, with no bytes embedded, and skipped is set to the
        // number of listed attachments.
        return BackupMediaManifest(
            mode = BackupMediaMode.MetadataOnly,
            files = attachments,
            embeddedFiles = emptyList(),
            skipped = attachments.size,
            previews = previews
        )
    }

    /**
     * Returns a map from messageId to the absolute restored path, or an empty map when "media" or
     * "files" is absent. A hash mismatch throws IllegalArgumentException, and files written for
     * earlier items stay on disk.
     */
    fun restoreEmbeddedMedia(payload: JSONObject): Map<String, String> {
        val mediaPayload = payload.optJSONObject("media") ?: return emptyMap()
        val files = mediaPayload.optJSONArray("files") ?: return emptyMap()
        val outputDir = File(context.filesDir, RESTORED_MEDIA_DIR).apply { mkdirs() }
        val restored = mutableMapOf<String, String>()
        for (index in 0 until files.length()) {
            val item = files.getJSONObject(index)
            val messageId = item.getString("messageId")
            // The file name is sanitized before it is joined to the id; when the key is absent it
            // defaults to messageId.bin.
            val fileName = sanitizeFileName(item.optString("fileName", "$messageId.bin"))
            val data = Base64.getDecoder().decode(item.getString("data"))
            val expectedHash = item.getString("sha256")
            require(sha256Base64(data) == expectedHash) { "Media hash mismatch for $messageId" }
            // messageId is used as given, so resolveInside is what rejects a name that would land
            // outside outputDir.
            val output = resolveInside(outputDir, "${messageId}_$fileName")
            output.writeBytes(data)
            restored[messageId] = output.absolutePath
        }
        return restored
    }

    /**
     * Same flow as restoreEmbeddedMedia, but into the thumbnails directory under the fixed name
     * messageId_thumb.jpg.
     */
    fun restoreMediaPreviews(payload: JSONObject): Map<String, String> {
        val mediaPayload = payload.optJSONObject("media") ?: return emptyMap()
        val previews = mediaPayload.optJSONArray("previews") ?: return emptyMap()
        val outputDir = File(context.filesDir, PREVIEW_DIR).apply { mkdirs() }
        val restored = mutableMapOf<String, String>()
        for (index in 0 until previews.length()) {
            val item = previews.getJSONObject(index)
            val messageId = item.getString("messageId")
            val data = Base64.getDecoder().decode(item.getString("data"))
            val expectedHash = item.getString("sha256")
            require(sha256Base64(data) == expectedHash) { "Media preview hash mismatch for $messageId" }
            val output = resolveInside(outputDir, "${messageId}_thumb.jpg")
            output.writeBytes(data)
            restored[messageId] = output.absolutePath
        }
        return restored
    }

    fun clearStagedMedia() {
        File(context.filesDir, RESTORED_MEDIA_DIR).deleteRecursively()
    }

    fun isApprovedAppOwnedMediaFile(file: File): Boolean {
        // Canonicalizing resolves symlinks and ".." so the prefix check compares real locations; a
        // path that cannot be resolved is rejected.
        val canonical = runCatching { file.canonicalFile }.getOrNull() ?: return false
        // Appending the separator stops a sibling such as filesX from matching files, and accepts
        // only entries below a root, not the root itself.
        return approvedRoots().any { root ->
            canonical.path.startsWith(root.path + File.separator)
        }
    }

    /**
     * getExternalFilesDir can return null when external storage is unavailable; listOfNotNull
     * drops it.
     */
    private fun approvedRoots(): List<File> {
        return listOfNotNull(
            context.filesDir,
            context.cacheDir,
            context.getExternalFilesDir(null)
        ).mapNotNull { runCatching { it.canonicalFile }.getOrNull() }
    }

    private fun resolveInside(dir: File, name: String): File {
        val output = File(dir, name)
        val base = dir.canonicalFile
        // Same separator-prefix rule as the approved-root check, so a name containing "../" that
        // escapes dir fails require and throws.
        require(output.canonicalFile.path.startsWith(base.path + File.separator)) {
            "Media path outside restore directory: $name"
        }
        return output
    }

    private fun sha256Base64(bytes: ByteArray): String {
        return Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(bytes)
        )
    }

    /**
     * Only content types 1 (image) and 2 (video) get previews; returns null when decoding fails or
     * the JPEG exceeds 12 KiB.
     */
    private fun buildPreview(message: MessageEntity, file: File): BackupMediaPreview? {
        if (message.contentType != MESSAGE_CONTENT_IMAGE && message.contentType != MESSAGE_CONTENT_VIDEO) {
            return null
        }

        val bitmap = (if (message.contentType == MESSAGE_CONTENT_VIDEO) {
            decodeVideoFrame(file)
        } else {
            decodeImagePreview(file)
        }) ?: return null

        // Held outside the try so finally can recycle the scaled copy even if compress throws.
        var scaled: Bitmap? = null
        return try {
            val scaledBitmap = scalePreview(bitmap)
            scaled = scaledBitmap
            val output = ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, PREVIEW_JPEG_QUALITY, output)
            val bytes = output.toByteArray()
            if (bytes.size > MAX_PREVIEW_BYTES) {
                return null
            }

            BackupMediaPreview(
                messageId = message.id,
                fileName = "${message.id}_thumb.jpg",
                mimeType = PREVIEW_MIME_TYPE,
                width = scaledBitmap.width,
                height = scaledBitmap.height,
                sizeBytes = bytes.size.toLong(),
                sha256 = sha256Base64(bytes),
                dataBase64 = Base64.getEncoder().encodeToString(bytes)
            )
        } finally {
            val toRecycle = scaled
            // scalePreview returns the same bitmap when no scaling is needed, so the identity
            // check prevents recycling it twice.
            if (toRecycle != null && bitmap !== toRecycle && !toRecycle.isRecycled) toRecycle.recycle()
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    private fun decodeImagePreview(file: File): Bitmap? {
        // A bounds-only decode reads the dimensions without allocating pixels; non-positive sizes
        // mean the file could not be decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateSampleSize(
                bounds.outWidth,
                bounds.outHeight,
                PREVIEW_MAX_DIMENSION
            )
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which JPEG output does
            // not keep anyway.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun decodeVideoFrame(file: File): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // Any failure to open or read the video yields null rather than an exception.
            retriever.frameAtTime
        } catch (_: Exception) {
            null
        } finally {
            // Errors from release are swallowed so cleanup cannot replace the frame or null
            // already chosen.
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }

    private fun scalePreview(bitmap: Bitmap): Bitmap {
        val largestSide = max(bitmap.width, bitmap.height)
        if (largestSide <= PREVIEW_MAX_DIMENSION) return bitmap
        // Example: 4000x3000 gives ratio 48/4000 = 0.012, so the result is 48x36; coerceAtLeast
        // keeps a very thin side at 1 px.
        val ratio = PREVIEW_MAX_DIMENSION.toFloat() / largestSide.toFloat()
        val width = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val height = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * Doubles the power-of-two sample size while both halved sides, divided by it, stay at or
     * above maxDimension. Example for 4000x3000 with max 48: halves are 2000 and 1500, and at 32
     * the height gives 1500/32 = 46 < 48, so it returns 32 and decodes about 125x93.
     */
    private fun calculateSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        var sampleSize = 1
        var halfWidth = width / 2
        var halfHeight = height / 2
        while (halfWidth / sampleSize >= maxDimension && halfHeight / sampleSize >= maxDimension) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun sanitizeFileName(name: String): String {
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "a b/c.png" becomes "a_b_c.png".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return safe.ifBlank { "media.bin" }
    }

    companion object {
        private const val RESTORED_MEDIA_DIR = "restored_backup_media"
        private const val PREVIEW_DIR = "thumbnails"
        private const val PREVIEW_MIME_TYPE = "image/jpeg"
        /**
         * A 48 px side, JPEG quality 24 and a 12 KiB cap keep each base64 preview small inside the
         * backup JSON.
         */
        private const val PREVIEW_MAX_DIMENSION = 48
        private const val PREVIEW_JPEG_QUALITY = 24
        private const val MAX_PREVIEW_BYTES = 12 * 1024
        private const val MESSAGE_CONTENT_IMAGE = 1
        private const val MESSAGE_CONTENT_VIDEO = 2
    }
}
