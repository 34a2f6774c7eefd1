/*
 * Each call pushes the Profile route onto the held controller's back stack.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToProfileAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() { navController.navigate(Screen.Profile.route) }
}
