/*
 * Runs the database part of a restore inside the caller's transaction. Replace modes empty every
 * restorable table, other modes only the outbox; then the payload is inserted and
 * markDanglingQueuedOutgoingMessagesFailed runs.
 */
package com.miravo.xentrop.service.backup

internal suspend fun RestoreCoordinator.restorePreflightedDbResult(
    mode: RestoreMode,
    preflight: RestorePreflight,
    restoredMediaPaths: Map<String, String>
): RestoreResult {
    when (mode) {
        RestoreMode.ReplaceFull,
        RestoreMode.ReplacePartialWithWarning -> clearRestorableTables()
        else -> app.database.outboxDao().deleteAll()
    }
    val result = applyDatabasePayload(preflight.plaintextPayload, restoredMediaPaths)
    app.database.messageDao().markDanglingQueuedOutgoingMessagesFailed()
    return result
}
