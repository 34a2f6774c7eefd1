package com.miravo.xentrop.ui.debug

/**
 * Private, so only this file can create or read these rows.
 */
private data class StressRow(
    val id: String,
    val text: String,
    val isMine: Boolean,
    val kind: Kind,
) {
    enum class Kind { Text, Media, Voice, Header }
}
