/*
 * Pairs the one-line diagnostics summary with its indented JSON export.
 */
package com.miravo.xentrop.service.reliability

data class ReliabilityDiagnosticsSnapshot(
    val summary: String,
    val exportJson: String,
)
