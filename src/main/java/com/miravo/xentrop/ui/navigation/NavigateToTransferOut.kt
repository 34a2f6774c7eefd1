package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

/**
 * Wraps a navigation controller as a callback that pushes the TransferOut route; with no
 * launchSingleTop, each call adds another entry.
 */
internal class NavigateToTransferOut(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.TransferOut.route)
    }
}
