/*
 * Each call pushes the Devices route onto the held controller's back stack.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToDevicesAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() { navController.navigate(Screen.Devices.route) }
}
