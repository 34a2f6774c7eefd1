/*
 * Holds the settings for a chat background: a wallpaper type, an optional solid color or image
 * URI, and how much to dim it in dark mode.
 */
package com.miravo.xentrop.ui.theme

import androidx.compose.ui.graphics.Color

data class ChatWallpaper(
    val type: WallpaperType = WallpaperType.SOLID,
    val solidColor: Color? = null,
    val imageUri: String? = null,
    val dimInDarkMode: Boolean = true,
    val dimAmount: Float = 0.3f,
)
