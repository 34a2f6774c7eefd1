/*
 * Persists the progress of one restore as a small JSON file. Every update reads the current entry,
 * changes some fields and writes the whole entry to a temporary file, which replaceFile then moves
 * over the journal. beginRestorePlan starts or replaces a plan with its file path, mode and hash.
 * The two mark overloads then move the phase forward while keeping that plan, and clear removes
 * the file.
 */
package com.miravo.xentrop.service.backup

import android.content.Context
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONObject

/**
 * replaceFile performs the final move. The first two public constructors use replaceAtomically,
 * and the third takes any function.
 */
class RestoreJournal private constructor(
    private val journalFile: File,
    private val replaceFile: (File, File) -> Unit
) {
    constructor(context: Context) : this(
        journalFile = File(context.filesDir, "restore_journal.json"),
        replaceFile = ::replaceAtomically
    )

    /**
     * The Boolean only selects this overload and is never read.
     */
    constructor(journalFile: File, @Suppress("UNUSED_PARAMETER") testOnly: Boolean) : this(
        journalFile = journalFile,
        replaceFile = ::replaceAtomically
    )

    constructor(
        journalFile: File,
        @Suppress("UNUSED_PARAMETER") testOnly: Boolean,
        replaceFile: (File, File) -> Unit
    ) : this(journalFile = journalFile, replaceFile = replaceFile)

    /**
     * Returns null both when no journal exists and when it cannot be parsed, so a damaged file
     * reads the same as no restore in progress.
     */
    fun read(): RestoreJournalEntry? {
        if (!journalFile.exists()) return null
        return runCatching {
            val obj = JSONObject(journalFile.readText())
            // An unknown or missing phase name reads as Failed. An unknown mode or failedPhase
            // reads as null. A missing startedAt falls back to updatedAt, then to 0.
            RestoreJournalEntry(
                phase = RestoreJournalPhase.entries.firstOrNull { it.wireName == obj.optString("phase") }
                    ?: RestoreJournalPhase.Failed,
                backupFileName = obj.optString("backupFileName").takeIf { it.isNotBlank() },
                backupFilePath = obj.optString("backupFilePath").takeIf { it.isNotBlank() },
                restoreMode = RestoreMode.entries.firstOrNull { it.wireName == obj.optString("restoreMode") },
                sourceDisplayName = obj.optString("sourceDisplayName").takeIf { it.isNotBlank() },
                payloadSha256 = obj.optString("payloadSha256").takeIf { it.isNotBlank() },
                failedPhase = RestoreJournalPhase.entries.firstOrNull { it.wireName == obj.optString("failedPhase") },
                startedAt = obj.optLong("startedAt", obj.optLong("updatedAt", 0L)),
                updatedAt = obj.optLong("updatedAt", 0L),
                error = obj.optString("error").takeIf { it.isNotBlank() }
            )
        }.getOrNull()
    }

    /**
     * Null fields are stored as empty strings, and read turns blank strings back into null.
     */
    fun write(entry: RestoreJournalEntry) {
        val json = JSONObject()
            .put("phase", entry.phase.wireName)
            .put("backupFileName", entry.backupFileName.orEmpty())
            .put("backupFilePath", entry.backupFilePath.orEmpty())
            .put("restoreMode", entry.restoreMode?.wireName.orEmpty())
            .put("sourceDisplayName", entry.sourceDisplayName.orEmpty())
            .put("payloadSha256", entry.payloadSha256.orEmpty())
            .put("failedPhase", entry.failedPhase?.wireName.orEmpty())
            .put("startedAt", entry.startedAt)
            .put("updatedAt", entry.updatedAt)
            .put("error", entry.error.orEmpty())
        writeAtomically(json.toString())
    }

    /**
     * The contents go to a uniquely named sibling file that is then moved over the journal, so a
     * failed write cannot leave a half-written journal in place. The finally removes the temporary
     * file if the move did not consume it.
     */
    private fun writeAtomically(contents: String) {
        val parent = checkNotNull(journalFile.parentFile) { "Restore journal has no parent directory" }
        if (!parent.exists() && !parent.mkdirs()) {
            error("Cannot create restore journal directory")
        }
        val temporary = File(parent, "${journalFile.name}.pending-${UUID.randomUUID()}")
        try {
            temporary.writeText(contents)
            replaceFile(temporary, journalFile)
        } finally {
            temporary.delete()
        }
    }

    /**
     * Starts a new entry from Idle when no journal exists. A null backupFileName keeps the
     * recorded one. error is always replaced, so a later mark without an error clears it.
     */
    fun mark(phase: RestoreJournalPhase, backupFileName: String?, error: String? = null) {
        val current = read()
        val now = System.currentTimeMillis()
        val entry = current ?: RestoreJournalEntry(RestoreJournalPhase.Idle, backupFileName, startedAt = now, updatedAt = now)
        // The first Failed mark stores the phase that was running as failedPhase, and later Failed
        // marks keep it. For example, DatabaseRestoring, then Failed, then Failed leaves
        // failedPhase DatabaseRestoring.
        write(
            entry.copy(
                phase = phase,
                backupFileName = backupFileName ?: current?.backupFileName,
                failedPhase = if (phase == RestoreJournalPhase.Failed) current?.failedPhase ?: current?.phase
                else current?.failedPhase,
                updatedAt = now,
                error = error
            )
        )
    }

    /**
     * Replaces the whole entry instead of copying it, so any earlier failedPhase and error are
     * dropped unless this call itself records Failed. A positive startedAt carries over.
     */
    fun beginRestorePlan(
        phase: RestoreJournalPhase,
        backupFile: File,
        restoreMode: RestoreMode?,
        payloadSha256: String?,
        sourceDisplayName: String? = backupFile.name,
        error: String? = null
    ) {
        val now = System.currentTimeMillis()
        val current = read()
        write(
            RestoreJournalEntry(
                phase = phase,
                backupFileName = backupFile.name,
                backupFilePath = backupFile.absolutePath,
                restoreMode = restoreMode,
                sourceDisplayName = sourceDisplayName,
                payloadSha256 = payloadSha256,
                failedPhase = if (phase == RestoreJournalPhase.Failed) current?.phase else null,
                startedAt = current?.startedAt?.takeIf { it > 0L } ?: now,
                updatedAt = now,
                error = error
            )
        )
    }

    /**
     * Keeps the file path, mode, hash and name from the current entry. With no journal, it falls
     * back to the three-argument overload with no file name.
     */
    fun mark(phase: RestoreJournalPhase, error: String? = null) {
        val current = read() ?: return mark(phase, null, error)
        write(
            current.copy(
                phase = phase,
                failedPhase = if (phase == RestoreJournalPhase.Failed) current.failedPhase ?: current.phase else current.failedPhase,
                updatedAt = System.currentTimeMillis(),
                error = error
            )
        )
    }

    /**
     * Deleting the file ends the journal; read then returns null.
     */
    fun clear() {
        if (journalFile.exists()) journalFile.delete()
    }
}

/**
 * Moves [source] over [target] in one step, so a reader sees either the old journal or the new one.
 * Filesystems without atomic moves get a plain replacing move.
 */
private fun replaceAtomically(source: File, target: File) {
    try {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
