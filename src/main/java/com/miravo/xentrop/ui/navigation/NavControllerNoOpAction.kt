/*
 * A zero-argument navigation callback that does nothing when invoked.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class NavControllerNoOpAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = Unit
}
