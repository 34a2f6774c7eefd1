package com.miravo.xentrop.ui.theme

/**
 * How a [ChatWallpaper] fills the chat background: a solid color or an image.
 */
enum class WallpaperType {
    SOLID,
    IMAGE
}
