/*
 * Restore strategies, each carrying a snake_case wireName string.
 */
package com.miravo.xentrop.service.backup

enum class RestoreMode(val wireName: String) {
  Merge("merge"),
  ReplaceFull("replace_full"),
  ReplacePartialWithWarning("replace_partial_with_warning")
}
