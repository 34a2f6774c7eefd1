/*
 * Holds preset names and resolves a name plus a dark flag to a chat theme config.
 */
package com.miravo.xentrop.ui.theme

object ChatThemePresets {
    val default = "default"
    val midnight = "midnight"
    val ocean = "ocean"
    val forest = "forest"
    val sunset = "sunset"

    /**
     * Every name, including unknown ones, yields DarkChatTheme when isDark is true and
     * LightChatTheme otherwise.
     */
    fun getTheme(name: String, isDark: Boolean): ChatThemeConfig {
        return when (name) {
            midnight -> if (isDark) DarkChatTheme else LightChatTheme
            else -> if (isDark) DarkChatTheme else LightChatTheme
        }
    }
}
