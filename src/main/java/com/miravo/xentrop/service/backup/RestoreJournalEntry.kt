/*
 * Holds one restore run's phase, source file, mode, checksum, timestamps and error text, and works
 * out from the phase which recovery actions are allowed. The computed flags read only phase and
 * failedPhase, so updating either one changes every answer.
 */
package com.miravo.xentrop.service.backup

data class RestoreJournalEntry(
  val phase: RestoreJournalPhase,
  val backupFileName: String?,
  val backupFilePath: String? = null,
  val restoreMode: RestoreMode? = null,
  val sourceDisplayName: String? = null,
  val payloadSha256: String? = null,
  val failedPhase: RestoreJournalPhase? = null,
  val startedAt: Long = 0L,
  val updatedAt: Long,
  val error: String? = null
) {
  /**
   * True only for phases before DatabaseRestoring.
   */
  val canCancelSafely: Boolean
    get() = phase == RestoreJournalPhase.Validating ||
      phase == RestoreJournalPhase.ReadyForRestore ||
      phase == RestoreJournalPhase.MediaStaging ||
      phase == RestoreJournalPhase.MediaStaged

  /**
   * True while the database or preferences step is the current phase.
   */
  val mustResume: Boolean
    get() = phase == RestoreJournalPhase.DatabaseRestoring ||
      phase == RestoreJournalPhase.PreferencesRestoring

  /**
   * A Failed entry whose failedPhase is DatabaseRestoring or PreferencesRestoring gives false; a
   * null or earlier failedPhase gives true.
   */
  val canCleanFailed: Boolean
    get() = phase == RestoreJournalPhase.Failed && !failedAfterMutation

  val failedAfterMutation: Boolean
    get() = failedPhase == RestoreJournalPhase.DatabaseRestoring ||
      failedPhase == RestoreJournalPhase.PreferencesRestoring

  val isMutatingRecovery: Boolean
    get() = mustResume || failedAfterMutation
}
