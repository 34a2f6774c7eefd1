/*
 * Each call pushes the BlockList route onto the held controller's back stack.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToBlockListAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() { navController.navigate(Screen.BlockList.route) }
}
