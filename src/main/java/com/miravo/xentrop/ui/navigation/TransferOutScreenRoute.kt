/*
 * Shows TransferOutScreen as a navigation destination and wires both its back and done callbacks
 * to the same controller.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.transfer.TransferOutScreen

private class TransferOutScreenRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Back and done each pop exactly one entry, so both return to the destination that pushed
        // TransferOut, such as Devices.
        TransferOutScreen(
            onBack = TransferOutBack(navController),
            onDoneClick = TransferOutDone(navController),
        )
    }
}
