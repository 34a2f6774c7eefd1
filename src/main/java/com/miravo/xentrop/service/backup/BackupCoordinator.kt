/*
 * Exports a backup on the IO dispatcher. The snapshot reader gathers local state, a free-space
 * check guards the cache directory, the serializer turns the snapshot into bytes, and the crypto
 * helper wraps those bytes in an encrypted .xbk envelope that is written to the caller's stream.
 * Any exception along the way comes back as a failed Result instead of being thrown.
 */
package com.miravo.xentrop.service.backup

import com.miravo.xentrop.XentropApp
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupCoordinator(
    private val app: XentropApp,
    private val snapshotReader: BackupSnapshotReader = BackupSnapshotReader(app),
    private val serializer: BackupSerializer = BackupSerializer(),
    private val crypto: BackupCrypto = BackupCrypto(),
) {
    /**
     * Progress fractions rise through 0.08, 0.34, 0.64, 0.88 and 1, and callbacks run on the IO
     * thread; the stream is flushed but left open for the caller to close.
     */
    suspend fun exportBackup(
        passphrase: String,
        outputStream: OutputStream,
        options: BackupExportOptions = BackupExportOptions(),
        onProgress: ((BackupExportProgress) -> Unit)? = null,
    ): Result<BackupExportStats> = withContext(Dispatchers.IO) {
        runCatching {
            onProgress?.invoke(BackupExportProgress(0.08f, "Reading local state..."))
            // A null snapshot becomes an IllegalStateException, which runCatching returns as a
            // failure.
            val snapshot = snapshotReader.read(options) ?: error("No identity to backup")
            validateStorageBudget(snapshot)
            onProgress?.invoke(BackupExportProgress(0.34f, "Packaging chat database..."))
            val plaintext = serializer.serialize(snapshot)
            onProgress?.invoke(BackupExportProgress(0.64f, "Encrypting .xbk..."))
            val encrypted = crypto.encryptPayload(passphrase, plaintext)
            onProgress?.invoke(BackupExportProgress(0.88f, "Writing .xbk..."))
            outputStream.write(encrypted)
            outputStream.flush()
            onProgress?.invoke(BackupExportProgress(1f, "Backup saved."))

            // sizeBytes is the length of the whole JSON envelope, Base64 overhead included, not of
            // the raw ciphertext.
            BackupExportStats(
                contacts = snapshot.contacts.size,
                conversations = snapshot.conversations.size,
                messages = snapshot.messages.size,
                calls = snapshot.calls.size,
                mediaFiles = snapshot.mediaManifest.embeddedFiles.size,
                mediaBytes = snapshot.mediaManifest.embeddedFiles.sumOf { it.sizeBytes },
                skippedMediaFiles = snapshot.mediaManifest.skipped,
                sizeBytes = encrypted.size.toLong(),
                version = snapshot.version,
                scope = options.scope,
                mediaMode = snapshot.mediaManifest.mode,
            )
        }
    }

    private fun validateStorageBudget(snapshot: BackupSnapshot) {
        val payloadEstimate = snapshot.mediaManifest.embeddedFiles.sumOf { it.sizeBytes }
        val freeBytes = app.cacheDir.usableSpace
        // Needs room for twice the embedded media plus 25 MiB, so 100 MiB of media requires at
        // least 225 MiB usable; otherwise require throws and the export fails before any
        // encryption.
        require(freeBytes >= (payloadEstimate * 2) + MIN_EXPORT_FREE_BYTES) {
            "Not enough free space to create backup safely"
        }
    }

    companion object {
        private const val MIN_EXPORT_FREE_BYTES = 25L * 1024 * 1024
    }
}
