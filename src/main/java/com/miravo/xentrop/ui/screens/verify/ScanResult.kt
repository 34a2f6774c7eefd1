/*
 * Scan outcomes; onQrScanned sets MATCH, MISMATCH or UNRECOGNIZED, never NONE.
 */
package com.miravo.xentrop.ui.screens.verify

enum class ScanResult { NONE, MATCH, MISMATCH, UNRECOGNIZED }
