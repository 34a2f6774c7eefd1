/*
 * Pops the top entry; the Boolean result of popBackStack is discarded.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}
