/*
 * Maps the light-mode switch to a theme string: on gives "light", off gives "dark".
 */
package com.miravo.xentrop.ui.screens.settings

internal class ThemeModeToggleHandler(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setThemeMode(if (enabled) "light" else "dark")
    }
}
