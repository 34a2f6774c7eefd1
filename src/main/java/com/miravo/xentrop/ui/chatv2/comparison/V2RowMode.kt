/*
 * Defines the three values that V2ModeSetter stores into its state.
 */
package com.miravo.xentrop.ui.chatv2.comparison

enum class V2RowMode {
    PRODUCTION,
    MINIMAL_TEXT,
    RICH_ROW_ONLY,
}
