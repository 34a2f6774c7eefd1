/*
 * Combines bubble style, wallpaper, timestamp and receipt toggles and font size, where only
 * bubbleStyle has no default.
 */
package com.miravo.xentrop.ui.theme

data class ChatThemeConfig(
    val bubbleStyle: ChatBubbleStyle,
    val wallpaper: ChatWallpaper = ChatWallpaper(),
    val showTimestamps: Boolean = true,
    val showReadReceipts: Boolean = true,
    val fontSize: ChatFontSize = ChatFontSize.MEDIUM
)
