/*
 * Copies a finished backup file to a Storage Access Framework location and confirms the copy by
 * reading it back. writeToUri truncates and overwrites one document, then verifyReadableCopy
 * compares the byte count and SHA-256 digest against the source. writeToTree creates a pending
 * document in a folder, reuses writeToUri for the copy, and renames it to the final name, and the
 * boolean in its result reports whether that rename succeeded. Failures come back as a failed
 * Result rather than being thrown.
 */
package com.miravo.xentrop.service.backup

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID

internal class BackupSafDocumentWriter(private val context: Context) {
    fun writeToUri(destinationUri: Uri, sourceFile: File): Result<BackupDocumentWriteResult> = runCatching {
        // A missing or empty source is rejected before the destination is opened, so an existing
        // document is not truncated to nothing.
        require(sourceFile.isFile && sourceFile.length() > 0L) { "Backup package is empty" }
        // "wt" truncates any existing content before writing.
        context.contentResolver.openOutputStream(destinationUri, "wt")?.use { output ->
            sourceFile.inputStream().use { input -> input.copyTo(output) }
        } ?: error("Cannot write selected backup location")
        verifyReadableCopy(destinationUri, sourceFile)
        BackupDocumentWriteResult(destinationUri, true, null)
    }

    fun writeToTree(treeUri: Uri, finalName: String, sourceFile: File): Result<BackupDocumentWriteResult> = runCatching {
        require(sourceFile.isFile && sourceFile.length() > 0L) { "Backup package is empty" }
        val parent = DocumentFile.fromTreeUri(context, treeUri)
            ?: error("Backup folder is unavailable")
        require(parent.canWrite()) { "Backup folder permission is missing" }

        // Writes into a uniquely named pending file, then renames it to the final name.
        val pendingName = "$finalName.pending-${UUID.randomUUID()}"
        val pending = parent.createFile("application/octet-stream", pendingName)
            ?: error("Cannot create pending backup file")

        try {
            // getOrThrow rethrows the inner failure so that the catch below deletes the pending
            // document.
            writeToUri(pending.uri, sourceFile).getOrThrow()
            if (pending.renameTo(finalName)) {
                BackupDocumentWriteResult(pending.uri, true, finalName)
            } else {
                // When the rename fails, the pending copy is removed and the result carries false
                // with the pending name.
                pending.delete()
                BackupDocumentWriteResult(pending.uri, false, pendingName)
            }
        } catch (error: Exception) {
            pending.delete()
            throw error
        }
    }

    private fun verifyReadableCopy(destinationUri: Uri, sourceFile: File) {
        // Reads the written document back through the provider instead of trusting that the write
        // succeeded.
        val (copiedBytes, copiedDigest) = context.contentResolver.openInputStream(destinationUri)?.use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at the end of the stream, and a zero-length read is also treated
                // as the end.
                if (read <= 0) break
                digest.update(buffer, 0, read)
                total += read.toLong()
            }
            total to digest.digest()
        } ?: error("Cannot verify written backup file")
        // The length check runs first, so a truncated copy is reported as incomplete rather than
        // corrupted.
        require(copiedBytes == sourceFile.length()) { "Backup provider wrote an incomplete file" }
        val sourceDigest = sha256(sourceFile)
        require(copiedDigest.contentEquals(sourceDigest)) { "Backup provider wrote corrupted data" }
    }

    private fun sha256(file: File): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }
}
