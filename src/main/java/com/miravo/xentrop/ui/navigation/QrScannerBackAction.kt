package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

/**
 * Pops one entry, leaving the scanner; the result is ignored.
 */
internal class QrScannerBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
