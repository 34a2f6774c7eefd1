/*
 * Holds contact, conversation, message and call counts from a restore.
 */
package com.miravo.xentrop.service.backup

data class RestoreResult(
  val contacts: Int,
  val conversations: Int,
  val messages: Int,
  val calls: Int
)
