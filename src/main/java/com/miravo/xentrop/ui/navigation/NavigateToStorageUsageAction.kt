/*
 * Each call pushes the StorageUsage route onto the held controller's back stack.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToStorageUsageAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() { navController.navigate(Screen.StorageUsage.route) }
}
