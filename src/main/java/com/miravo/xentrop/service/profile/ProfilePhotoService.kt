package com.miravo.xentrop.service.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.miravo.xentrop.XentropApp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Keeps the user's own profile photo in app storage (one scaled JPEG) and publishes it:
 * upload through [ProfileSyncService], then the blob id and token go to the preferences and
 * to every contact.
 */
class ProfilePhotoService private constructor(private val context: Context) {

    companion object {
        private const val TAG = "ProfilePhotoService"
        private const val PHOTO_DIR = "profile"
        private const val PHOTO_FILE = "profile_photo.jpg"
        private const val MAX_EDGE_PX = 512
        private const val JPEG_QUALITY = 85

        @Volatile
        private var instance: ProfilePhotoService? = null

        fun getInstance(context: Context): ProfilePhotoService =
            instance ?: synchronized(this) {
                instance ?: ProfilePhotoService(context.applicationContext).also { instance = it }
            }
    }

    private val photoFile: File
        get() = File(File(context.filesDir, PHOTO_DIR).apply { mkdirs() }, PHOTO_FILE)

    /** Path of the stored photo, or null when none is saved. */
    fun getPhotoPath(): String? = photoFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath

    /** Decodes the picked image at [uri], scales it down and stores it; returns the stored path. */
    suspend fun savePhoto(uri: Uri): Result<String> = withContext(Dispatchers.IO) {
        try {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return@withContext Result.failure(Exception("Cannot decode image"))
            val result = saveBitmap(bitmap)
            bitmap.recycle()
            result
        } catch (e: Exception) {
            Log.e(TAG, "Save photo failed: ${e.message}")
            Result.failure(e)
        }
    }

    /** Scales [bitmap] down to the profile size and stores it as the profile photo. */
    suspend fun saveBitmap(bitmap: Bitmap): Result<String> = withContext(Dispatchers.IO) {
        try {
            val scale = MAX_EDGE_PX.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                bitmap
            }
            val file = photoFile
            file.outputStream().use { out ->
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    return@withContext Result.failure(Exception("Cannot encode image"))
                }
            }
            if (scaled !== bitmap) scaled.recycle()
            Result.success(file.absolutePath)
        } catch (e: Exception) {
            Log.e(TAG, "Save bitmap failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Uploads the stored photo and tells every contact about it. Failures are logged; the local
     * photo stays and a later sync tries again.
     */
    suspend fun syncProfilePhoto(): Result<ProfilePhotoUpload> = withContext(Dispatchers.IO) {
        val app = XentropApp.getInstance()
        val path = getPhotoPath() ?: return@withContext Result.failure(Exception("No profile photo"))
        app.profileSyncService.uploadProfilePhoto(path).onSuccess { upload ->
            app.preferences.setProfilePhotoBlobId(upload.blobId)
            app.preferences.setProfilePhotoDownloadToken(upload.downloadToken)
            val displayName = app.preferences.userDisplayName.first()?.takeIf { it.isNotBlank() }
            app.messagingService.broadcastProfileUpdate(upload.blobId, upload.downloadToken, displayName)
        }.onFailure { e ->
            Log.w(TAG, "Profile photo sync failed: ${e.message}")
        }
    }
}
