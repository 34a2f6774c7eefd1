/*
 * Writes a backup by streaming into a uniquely named pending file beside the target, rejecting
 * empty output, then moving it into place. An existing target is first renamed aside, restored if
 * the move fails and deleted once it succeeds. Errors come back as Result.failure after the
 * pending file is deleted, rather than being thrown.
 */
package com.miravo.xentrop.service.backup

import java.io.File
import java.io.OutputStream
import java.util.UUID

class BackupSafWriter {
    suspend fun writeFile(outputFile: File, writeTemp: suspend (OutputStream) -> Unit): Result<File> {
        val directory = outputFile.parentFile
            ?: return Result.failure(IllegalArgumentException("Backup file has no parent directory"))
        if (!directory.exists() && !directory.mkdirs()) {
            return Result.failure(IllegalStateException("Cannot create backup directory"))
        }
        // The random suffix keeps separate writes from sharing a pending file.
        val tempFile = File(directory, "${outputFile.name}.pending-${UUID.randomUUID()}")
        return try {
            val output = tempFile.outputStream()
            try {
                writeTemp(output)
            } finally {
                // Closed before the file is measured and moved, so no open handle remains on it.
                output.close()
            }
            check(tempFile.length() > 0L) { "Backup output was empty" }
            replaceVerified(tempFile, outputFile)
            Result.success(outputFile)
        } catch (error: Exception) {
            tempFile.delete()
            Result.failure(error)
        }
    }

    private fun replaceVerified(tempFile: File, outputFile: File) {
        var backupFile: File? = null
        if (outputFile.exists()) {
            backupFile = File(outputFile.parentFile, "${outputFile.name}.previous-${UUID.randomUUID()}")
            // A failure here leaves the target untouched and reaches the catch in writeFile.
            check(outputFile.renameTo(backupFile)) { "Cannot stage existing backup file" }
        }
        try {
            // Fall back to copying and verifying the size when the rename fails
            if (!tempFile.renameTo(outputFile)) {
                tempFile.inputStream().use { input ->
                    outputFile.outputStream().use { output -> input.copyTo(output) }
                }
                // A size mismatch throws into the catch below, which removes the partial copy and
                // restores the staged file.
                check(outputFile.length() == tempFile.length()) { "Backup copy verification failed" }
                tempFile.delete()
            }
            backupFile?.delete()
        } catch (error: Exception) {
            outputFile.delete()
            if (backupFile != null) backupFile.renameTo(outputFile)
            throw error
        }
    }
}
