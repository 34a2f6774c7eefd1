/*
 * Shows DevicesScreen as a navigation destination and wires its two callbacks to the same
 * controller: one pops this entry, the other pushes the transfer-out destination.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.transfer.DevicesScreen

internal class DevicesScreenRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Because full send pushes TransferOut on top of this entry, popping from TransferOut
        // lands back on this screen.
        DevicesScreen(
            onBack = DevicesBackAction(navController),
            onNavigateToFullSend = NavigateToTransferOut(navController),
        )
    }
}
