/*
 * Four chat text sizes, each carrying a multiplier from 0.9 to 1.2.
 */
package com.miravo.xentrop.ui.theme

enum class ChatFontSize(val scaleFactor: Float) {
    SMALL(0.9f),
    MEDIUM(1.0f),
    LARGE(1.1f),
    EXTRA_LARGE(1.2f)
}
