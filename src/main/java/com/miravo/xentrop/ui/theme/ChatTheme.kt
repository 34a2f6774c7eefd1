/*
 * Defines the dark and light chat theme configurations and picks one during composition from
 * isXentropInDarkTheme.
 */
package com.miravo.xentrop.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local: with no provider above it, readers get DarkChatTheme, and changing a provided
 * value recomposes the whole subtree under the provider.
 */
val LocalChatTheme = staticCompositionLocalOf { DarkChatTheme }

/**
 * Only bubble colors and a solid wallpaper are set here; timestamps, read receipts and MEDIUM font
 * size keep the ChatThemeConfig defaults.
 */
val DarkChatTheme = ChatThemeConfig(
    bubbleStyle = ChatBubbleStyle(
        sentColor = BubbleSent,
        receivedColor = BubbleReceived,
        sentTextColor = TextOnDark,
        receivedTextColor = TextOnDark
    ),
    wallpaper = ChatWallpaper(
        type = WallpaperType.SOLID,
        solidColor = androidx.compose.ui.graphics.Color(0xFF0A0E14)
    )
)

val LightChatTheme = ChatThemeConfig(
    bubbleStyle = ChatBubbleStyle(
        sentColor = BubbleSentLight,
        receivedColor = BubbleReceivedLight,
        sentTextColor = androidx.compose.ui.graphics.Color.White,
        receivedTextColor = androidx.compose.ui.graphics.Color(0xFF1C1C1E)
    ),
    wallpaper = ChatWallpaper(
        type = WallpaperType.SOLID,
        solidColor = androidx.compose.ui.graphics.Color(0xFFF0F4F4)
    )
)

/**
 * Composable-only; it re-evaluates the dark check on each recomposition.
 */
@Composable
fun chatTheme(): ChatThemeConfig {
    return if (isXentropInDarkTheme()) DarkChatTheme else LightChatTheme
}
