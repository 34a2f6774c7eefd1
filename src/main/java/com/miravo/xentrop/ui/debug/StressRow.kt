package com.miravo.xentrop.ui.debug

/**
 * One synthetic row of the scroll stress screen.
 */
internal data class StressRow(
    val id: String,
    val text: String,
    val isMine: Boolean,
    val kind: Kind,
) {
    enum class Kind { Text, Media, Voice, Header }
}
