package com.miravo.xentrop.util

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Copies local files or content:// media into the device gallery.
 */
object MediaGalleryExport {

    private const val TAG = "MediaGalleryExport"
    /**
     * These codes are negative so they cannot be mistaken for a byte count; saveToGallery maps
     * them back to GallerySaveFailure values.
     */
    private const val INSERT_FAILED = -1L
    private const val WRITE_FAILED = -2L

    fun saveToGallery(
        context: Context,
        sourcePath: String,
        mimeTypeHint: String? = null
    ): GallerySaveResult {
        if (sourcePath.isBlank()) {
            Log.w(TAG, "saveToGallery: blank path")
            return GallerySaveResult.failed(
                GallerySaveFailure.BLANK_PATH,
                "Save failed — media unavailable"
            )
        }

        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            Log.e(TAG, "saveToGallery: external storage not mounted")
            return GallerySaveResult.failed(
                GallerySaveFailure.STORAGE_UNAVAILABLE,
                "Save failed — storage unavailable"
            )
        }

        // Any exception from here on ends as UNKNOWN. That includes one from resolver.insert,
        // which also stops the fallback loop, and one from FileOutputStream when the target folder
        // is missing.
        return try {
            val isVideo = MediaUtils.isVideoPath(sourcePath) ||
                mimeTypeHint?.startsWith("video/") == true
            val mimeType = resolveMimeType(sourcePath, mimeTypeHint, isVideo)
            val displayName = uniqueDisplayName(sourcePath, mimeType, isVideo)
            // The stream is opened only to prove that the source is readable before any gallery
            // row or file is created; the copy steps reopen it later. The return inside run leaves
            // saveToGallery itself.
            val sourceInput = openInputStream(context, sourcePath)
                ?: run {
                    Log.e(TAG, "saveToGallery: cannot read source $sourcePath")
                    return GallerySaveResult.failed(
                        GallerySaveFailure.SOURCE_UNAVAILABLE,
                        "Save failed — file unavailable"
                    )
                }
            sourceInput.close()

            val copyResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveViaMediaStoreWithFallback(context, sourcePath, displayName, mimeType, isVideo)
            } else {
                saveViaPublicDirectory(context, sourcePath, displayName, mimeType, isVideo)
            }

            // A zero-byte copy also lands in the else branch and maps to UNKNOWN. The label
            // matches the relative folder that both save paths write into.
            if (copyResult > 0) {
                val location = if (isVideo) "Movies/Xentrop" else "Pictures/Xentrop"
                Log.i(TAG, "saveToGallery: saved $displayName (${copyResult} bytes) from $sourcePath")
                GallerySaveResult.saved(location)
            } else {
                Log.e(TAG, "saveToGallery: copy failed ($copyResult bytes) from $sourcePath")
                GallerySaveResult.failed(
                    when (copyResult) {
                        INSERT_FAILED -> GallerySaveFailure.MEDIA_STORE_INSERT
                        WRITE_FAILED -> GallerySaveFailure.MEDIA_STORE_WRITE
                        else -> GallerySaveFailure.UNKNOWN
                    },
                    "Save failed — could not write to gallery"
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveToGallery failed for $sourcePath: ${e.message}", e)
            GallerySaveResult.failed(
                GallerySaveFailure.UNKNOWN,
                "Save failed — could not write to gallery"
            )
        }
    }

    /**
     * Tries each collection from mediaCollections in order and returns the first positive byte
     * count. If every attempt fails it returns the code from the last attempt, starting from
     * INSERT_FAILED.
     */
    private fun saveViaMediaStoreWithFallback(
        context: Context,
        sourcePath: String,
        displayName: String,
        mimeType: String,
        isVideo: Boolean
    ): Long {
        var lastError = INSERT_FAILED
        for ((index, collection) in mediaCollections(isVideo).withIndex()) {
            val relativePath = if (isVideo) {
                "${Environment.DIRECTORY_MOVIES}/Xentrop"
            } else {
                "${Environment.DIRECTORY_PICTURES}/Xentrop"
            }
            val result = saveViaMediaStore(
                context, sourcePath, displayName, mimeType, collection, relativePath
            )
            when {
                result > 0 -> {
                    if (index > 0) {
                        Log.i(
                            TAG,
                            "saveViaMediaStoreWithFallback: succeeded via fallback collection $collection"
                        )
                    }
                    return result
                }
                result == INSERT_FAILED -> lastError = INSERT_FAILED
                result == WRITE_FAILED -> lastError = WRITE_FAILED
            }
        }
        return lastError
    }

    /**
     * On Q and later the list has two entries: the primary-volume URI first, then the legacy
     * EXTERNAL_CONTENT_URI. Below Q it holds only the legacy URI.
     */
    private fun mediaCollections(isVideo: Boolean): List<Uri> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(
                if (isVideo) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                }
            )
        }
        add(
            if (isVideo) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
        )
    }

    private fun saveViaMediaStore(
        context: Context,
        sourcePath: String,
        displayName: String,
        mimeType: String,
        collection: Uri,
        relativePath: String
    ): Long {
        // MediaStore date columns are in seconds, so milliseconds are divided by 1000.
        val nowSeconds = System.currentTimeMillis() / 1000
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.DATE_ADDED, nowSeconds)
            put(MediaStore.MediaColumns.DATE_MODIFIED, nowSeconds)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                // With IS_PENDING set to 1, the new item stays hidden from other apps until its
                // bytes are written and the flag is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values)
        if (uri == null) {
            Log.e(TAG, "saveViaMediaStore: insert returned null for $displayName via $collection")
            return INSERT_FAILED
        }

        val copied = try {
            copySourceToUri(context, sourcePath, uri)
        } catch (e: Exception) {
            Log.e(TAG, "saveViaMediaStore: copy threw via $collection: ${e.message}")
            -1L
        }
        if (copied <= 0L) {
            // Deletes the inserted row so that a failed or empty write leaves no blank entry in
            // the gallery; a failed insert needs no cleanup because no row exists.
            resolver.delete(uri, null, null)
            Log.e(TAG, "saveViaMediaStore: write failed ($copied) via $collection")
            return WRITE_FAILED
        }

        // Clearing IS_PENDING publishes the item, and SIZE records the number of bytes actually
        // copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val doneValues = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
                put(MediaStore.MediaColumns.SIZE, copied)
            }
            resolver.update(uri, doneValues, null, null)
        }

        return copied
    }

    /**
     * Used below Q to write straight into the public Movies or Pictures folder. Returns the byte
     * count, or -1 when the source cannot be reopened.
     */
    private fun saveViaPublicDirectory(
        context: Context,
        sourcePath: String,
        displayName: String,
        mimeType: String,
        isVideo: Boolean
    ): Long {
        val publicDir = if (isVideo) {
            Environment.DIRECTORY_MOVIES
        } else {
            Environment.DIRECTORY_PICTURES
        }
        val rootDir = File(Environment.getExternalStoragePublicDirectory(publicDir), "Xentrop")
        // The mkdirs result is ignored; if the folder is still missing, FileOutputStream throws
        // and saveToGallery reports UNKNOWN.
        rootDir.mkdirs()
        val destFile = File(rootDir, displayName)
        val copied = openInputStream(context, sourcePath)?.use { input ->
            FileOutputStream(destFile).use { output ->
                input.copyTo(output)
            }
        } ?: -1L

        if (copied > 0) {
            // Without a scan the file would not show in gallery apps until the system indexes it.
            // The scan runs asynchronously and no callback is passed.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(destFile.absolutePath),
                arrayOf(mimeType),
                null
            )
        }
        return copied
    }

    /**
     * Returns the bytes copied, or -1 when the source cannot be opened or neither openOutputStream
     * call returns a stream; the second call asks explicitly for mode w. Both streams are closed
     * by use.
     */
    private fun copySourceToUri(context: Context, sourcePath: String, destUri: Uri): Long {
        return openInputStream(context, sourcePath)?.use { input ->
            val resolver = context.contentResolver
            resolver.openOutputStream(destUri)?.use { output ->
                input.copyTo(output)
            } ?: resolver.openOutputStream(destUri, "w")?.use { output ->
                input.copyTo(output)
            }
        } ?: -1L
    }

    fun openInputStream(context: Context, sourcePath: String): InputStream? {
        if (sourcePath.startsWith("content://")) {
            return try {
                context.contentResolver.openInputStream(Uri.parse(sourcePath))
            } catch (e: Exception) {
                Log.w(TAG, "openInputStream: content URI failed for $sourcePath: ${e.message}")
                null
            }
        }

        val normalizedPath = normalizeLocalPath(sourcePath)
        val file = File(normalizedPath)
        if (!file.exists() || !file.isFile) {
            Log.w(
                TAG,
                "openInputStream: local file missing for $sourcePath (normalized=$normalizedPath exists=${file.exists()})"
            )
            return null
        }
        if (file.length() <= 0L) {
            Log.w(TAG, "openInputStream: local file empty for $sourcePath")
            return null
        }
        return try {
            FileInputStream(file)
        } catch (e: Exception) {
            Log.w(TAG, "openInputStream: failed for $sourcePath: ${e.message}")
            null
        }
    }

    /** Resolves a local path (including file:// URIs) to a readable [File], or null for content:// URIs and missing or empty files. */
    fun localMediaFile(sourcePath: String): File? {
        val normalized = normalizeLocalPath(sourcePath)
        if (normalized.startsWith("content://")) return null
        val file = File(normalized)
        return file.takeIf { it.exists() && it.isFile && it.length() > 0L }
    }

    fun normalizeLocalPath(sourcePath: String): String =
        when {
            sourcePath.startsWith("file://") -> Uri.decode(sourcePath.removePrefix("file://"))
            sourcePath.startsWith("file:") -> Uri.decode(sourcePath.removePrefix("file:"))
            else -> sourcePath
        }

    fun mimeTypeForPath(path: String, mimeTypeHint: String? = null): String? {
        if (!mimeTypeHint.isNullOrBlank()) return mimeTypeHint
        localMediaFile(path)?.let { return mimeTypeForFile(it) }
        if (path.startsWith("content://") || path.startsWith("file:")) {
            val lastSegment = Uri.parse(path).lastPathSegment
            val ext = lastSegment?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
            if (ext != null) {
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase())
            }
        }
        return null
    }

    private fun resolveMimeType(
        sourcePath: String,
        mimeTypeHint: String?,
        isVideo: Boolean
    ): String {
        // Falls back to video/mp4 or image/jpeg so that MediaStore always receives a MIME type.
        return mimeTypeForPath(sourcePath, mimeTypeHint)
            ?: if (isVideo) "video/mp4" else "image/jpeg"
    }

    private fun mimeTypeForFile(file: File): String? {
        val ext = file.extension.takeIf { it.isNotBlank() } ?: return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase())
    }

    /**
     * Builds base_millis.ext. Example: /sdcard/DCIM/My Photo (1).jpg with image/jpeg gives the
     * base My Photo (1), which is filtered to MyPhoto1, followed by an underscore, the current
     * epoch milliseconds and the extension MimeTypeMap gives for image/jpeg. The timestamp keeps
     * repeated exports of one source from sharing a name.
     */
    private fun uniqueDisplayName(
        sourcePath: String,
        mimeType: String,
        isVideo: Boolean
    ): String {
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            ?.takeIf { it.isNotBlank() }
            ?: if (isVideo) "mp4" else "jpg"
        val base = localMediaFile(sourcePath)?.nameWithoutExtension
            ?: Uri.parse(sourcePath).lastPathSegment?.substringBeforeLast('.')
            ?: "xentrop"
        // Drops spaces, dots, slashes, brackets and other punctuation; a base made only of such
        // characters becomes xentrop.
        val safeBase = base.filter { ch -> ch.isLetterOrDigit() || ch == '-' || ch == '_' }
            .ifBlank { "xentrop" }
        val timestamp = System.currentTimeMillis()
        return "${safeBase}_$timestamp.$extension"
    }
}
