/*
 * Wraps a navigation controller as a finish callback that pops the current top back-stack entry.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class TransferOutDone(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
