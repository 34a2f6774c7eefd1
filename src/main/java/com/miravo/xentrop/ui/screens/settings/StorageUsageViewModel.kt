/*
 * Backs a settings screen that measures how much disk the app's database and file directories use,
 * and offers two kinds of cleanup. Every scan and cleanup runs in viewModelScope, with file and
 * DAO work done on Dispatchers.IO, and results go into a single StorageInfo state flow that the
 * screen observes. Both cleanups raise a busy flag, do their work, lower the flag and then call
 * loadStorageInfo to publish fresh numbers. The media policy is held in a second flow; each change
 * is saved before it is published.
 */
package com.miravo.xentrop.ui.screens.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.media.MediaStoragePolicy
import com.miravo.xentrop.service.media.MediaStoragePolicyState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Storage Usage ViewModel
 * Shows actual disk usage breakdown and allows clearing chat data
 * 
 * Only chat history (messages, conversations, outbox, calls) and media files are cleared;
 * identity and contacts are kept.
 */
class StorageUsageViewModel : ViewModel() {
    
    private val TAG = "StorageVM"
    /**
     * Used only by calculateDatabaseSize, which also derives the "-wal" and "-shm" companion file
     * names from it.
     */
    private val DATABASE_NAME = "xentrop.db"
    
    private val app = XentropApp.instance
    
    private val _storage = MutableStateFlow(StorageInfo())
    val storage: StateFlow<StorageInfo> = _storage.asStateFlow()

    /**
     * The stored policy is read synchronously when the ViewModel is created, so the first value
     * the screen sees is the saved one.
     */
    private val _policy = MutableStateFlow(MediaStoragePolicy.load(app))
    val policy: StateFlow<MediaStoragePolicyState> = _policy.asStateFlow()
    
    init {
        loadStorageInfo()
    }
    
    fun loadStorageInfo() {
        viewModelScope.launch {
            // The previous figures stay in place while the scan runs; only the loading flag and
            // any old error change.
            _storage.value = _storage.value.copy(isLoading = true, error = null)

            try {
                val info = withContext(Dispatchers.IO) {
                    val mediaDir = File(app.filesDir, "media")
                    val recoverableMediaPaths =
                        app.database.messageDao().getRecoverableLocalMediaPaths()

                    StorageInfo(
                        databaseSize = calculateDatabaseSize(),
                        mediaSize = calculateDirSize(mediaDir),
                        reclaimableMediaSize = recoverableMediaPaths.sumOf {
                            // A recoverable path that resolves outside the media directory counts
                            // as 0 bytes, so reclaimableMediaSize only covers files that
                            // clearMediaCache would actually delete.
                            sizeIfInside(it, mediaDir)
                        },
                        thumbnailSize = calculateDirSize(File(app.filesDir, "thumbnails")),
                        encryptedSize = calculateDirSize(File(app.filesDir, "encrypted")),
                        outboxSize = calculateDirSize(File(app.filesDir, "outbox_media")),
                        cacheSize = calculateDirSize(app.cacheDir),
                        freeSpace = app.filesDir.usableSpace,
                        messageCount = app.database.messageDao().countAllMessages(),
                        mediaMessageCount = app.database.messageDao().countMediaMessages(),
                        mediaFileCount = countFiles(mediaDir),
                        isLoading = false
                    )
                }

                // The scan runs in its own coroutine, so a cleanup may set its failure message
                // while the scan is still running; copying the current error keeps that message
                // from being wiped by the new figures.
                _storage.value = info.copy(error = _storage.value.error)
            } catch (error: Throwable) {
                Log.e(TAG, "Storage scan failed: ${error.message}", error)
                _storage.value = _storage.value.copy(
                    isLoading = false,
                    error = "Could not read storage"
                )
            }
        }
    }

    fun clearMediaCache(onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            _storage.value = _storage.value.copy(isClearingMedia = true, error = null)

            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val mediaDir = File(app.filesDir, "media")
                    // The set of referenced paths is read before any file is deleted;
                    // deleteOrphanMediaFiles then removes every file under media that no message
                    // row points to.
                    val referencedPaths = app.database.messageDao()
                        .getAllLocalMediaPaths()
                        .toSet()
                    val recoverableMediaPaths =
                        app.database.messageDao().getRecoverableLocalMediaPaths()

                    recoverableMediaPaths.forEach { deleteIfInside(it, mediaDir) }
                    deleteOrphanMediaFiles(mediaDir, referencedPaths)
                    clearDirectory(File(app.filesDir, "thumbnails"))
                    clearDirectory(app.cacheDir)
                    // Rows are marked evicted only after their files are gone; if any earlier step
                    // throws, runCatching stops here and the rows keep their state.
                    app.database.messageDao().markRecoverableLocalMediaEvicted()
                }
            }

            _storage.value = _storage.value.copy(isClearingMedia = false)
            loadStorageInfo()

            onComplete(result.isSuccess)
            result.onFailure {
                Log.e(TAG, "Media cleanup failed: ${it.message}", it)
                _storage.value = _storage.value.copy(error = "Media cleanup failed")
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread: the transform gets the current policy, the result
     * is saved, published, and a rescan follows.
     */
    fun updatePolicy(transform: (MediaStoragePolicyState) -> MediaStoragePolicyState) {
        val updated = transform(_policy.value)
        MediaStoragePolicy.save(app, updated)
        _policy.value = updated
        loadStorageInfo()
    }
    
    /**
     * Clear all chat history and media files from the device.
     * Does NOT delete identity, contacts, or environments.
     */
    fun clearAllData(onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            _storage.value = _storage.value.copy(isClearingAll = true, error = null)
            
            val result = runCatching {
                // Clear only chat-related data (preserves identity and contacts)
                app.database.withTransaction {
                    app.database.messageDao().deleteAllMessages()
                    app.database.conversationDao().deleteAllConversations()
                    app.database.outboxDao().deleteAll()
                    app.database.callDao().deleteAll()
                }
                
                // Files are removed only after the transaction succeeds; if the database step
                // throws, every directory is left as it was.
                withContext(Dispatchers.IO) {
                    // Clear the media cache directory
                    clearDirectory(File(app.filesDir, "media"))
                    
                    // Clear thumbnail cache
                    clearDirectory(File(app.filesDir, "thumbnails"))
                    
                    // Clear encrypted blobs
                    clearDirectory(File(app.filesDir, "encrypted"))
                    
                    // Clear outbox media
                    clearDirectory(File(app.filesDir, "outbox_media"))
                    
                    // Clear app caches
                    clearDirectory(app.cacheDir)
                }
                
                Log.i(TAG, "All chat data cleared. Identity, contacts, and environment preserved.")
            }
            
            // Reload storage info to reflect cleared state
            _storage.value = _storage.value.copy(isClearingAll = false)
            loadStorageInfo() // This will show fresh stats
            
            onComplete(result.isSuccess)
            result.onFailure {
                Log.e(TAG, "Clear data failed: ${it.message}", it)
                _storage.value = _storage.value.copy(error = "Clear failed")
            }
        }
    }
    
    private fun calculateDatabaseSize(): Long {
        val dbFile = app.getDatabasePath(DATABASE_NAME)
        // Include the SQLite WAL and shared-memory files alongside the main database file.
        val dbDir = dbFile.parentFile ?: return dbFile.takeIf { it.exists() }?.length() ?: 0L
        return dbDir.listFiles()
            ?.filter {
                it.name == DATABASE_NAME ||
                    it.name == "$DATABASE_NAME-wal" ||
                    it.name == "$DATABASE_NAME-shm"
            }
            ?.sumOf { it.length() }
            ?: 0L
    }
    
    private fun calculateDirSize(dir: File): Long {
        // A missing directory counts as 0 rather than letting the walk report on a nonexistent
        // path.
        if (!dir.exists()) return 0L
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
    
    private fun countFiles(dir: File): Int {
        if (!dir.exists()) return 0
        return dir.walkTopDown().count { it.isFile }
    }

    private fun sizeIfInside(path: String, root: File): Long {
        val file = fileInside(path, root) ?: return 0L
        return if (file.exists() && file.isFile) file.length() else 0L
    }

    private fun deleteIfInside(path: String, root: File) {
        val file = fileInside(path, root) ?: return
        // Paths that fall outside root are ignored, so a row pointing elsewhere on disk cannot
        // cause a deletion there.
        if (file.exists()) file.delete()
    }

    // Resolves the path and returns it only if it lies within root; null otherwise or on error.
    private fun fileInside(path: String, root: File): File? {
        return try {
            val rootPath = root.canonicalFile.path
            val candidate = File(path).canonicalFile
            candidate.takeIf {
                // The separator check rejects siblings with a shared prefix: with root
                // /files/media, /files/media/a.jpg passes but /files/media2/a.jpg does not.
                it.path == rootPath || it.path.startsWith(rootPath + File.separator)
            }
        } catch (_: Exception) {
            // Canonicalization can throw on I/O errors; such a path is treated as outside root.
            null
        }
    }

    private fun deleteOrphanMediaFiles(mediaDir: File, referencedPaths: Set<String>) {
        if (!mediaDir.exists()) return
        // Referenced paths that cannot be canonicalized are dropped, so they protect no file.
        val referenced = referencedPaths
            .mapNotNull { path -> runCatching { File(path).canonicalPath }.getOrNull() }
            .toSet()
        mediaDir.walkTopDown()
            .filter { it.isFile }
            .forEach { file ->
                val canonical = runCatching { file.canonicalPath }.getOrNull() ?: return@forEach
                if (canonical !in referenced) {
                    file.delete()
                }
            }
    }
    
    private fun clearDirectory(dir: File) {
        // Deletes the directory's contents but keeps the directory itself; a missing directory
        // yields null from listFiles and nothing happens.
        dir.listFiles()?.forEach { file ->
            file.deleteRecursively()
        }
    }
}
