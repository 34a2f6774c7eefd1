/*
 * Each call pushes the Backup route onto the held controller's back stack.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToBackupAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() { navController.navigate(Screen.Backup.route) }
}
