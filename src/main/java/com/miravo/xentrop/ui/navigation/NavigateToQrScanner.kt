package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

/**
 * Wraps a navigation controller as a callback that pushes the QR scanner route; with no
 * launchSingleTop, each call adds another entry.
 */
internal class NavigateToQrScanner(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.QrScanner.route)
    }
}
