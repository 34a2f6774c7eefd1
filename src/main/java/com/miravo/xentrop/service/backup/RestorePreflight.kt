/*
 * Holds record counts, media totals, checksum, staged file path and plaintext JSON payload
 * gathered before a restore starts.
 */
package com.miravo.xentrop.service.backup

import org.json.JSONObject

data class RestorePreflight(
  val version: Int,
  val scope: BackupScope,
  val isPartial: Boolean,
  val contacts: Int,
  val conversations: Int,
  val messages: Int,
  val calls: Int,
  val mediaFiles: Int,
  val mediaBytes: Long,
  val payloadSha256: String,
  val stagedBackupFilePath: String,
  val plaintextPayload: JSONObject
)
