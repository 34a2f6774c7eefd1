/*
 * Wraps a navigation controller as a no-argument callback that pops the current top back-stack
 * entry.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

internal class TransferOutBack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
