/*
 * Lists the stages of a restore run in order, each with a snake_case wireName alongside its
 * constant name.
 */
package com.miravo.xentrop.service.backup

enum class RestoreJournalPhase(val wireName: String) {
  Idle("idle"),
  Validating("validating"),
  ReadyForRestore("ready_for_restore"),
  MediaStaging("media_staging"),
  MediaStaged("media_staged"),
  DatabaseRestoring("database_restoring"),
  PreferencesRestoring("preferences_restoring"),
  Complete("complete"),
  Failed("failed");
}
