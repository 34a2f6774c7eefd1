/*
 * Shows BlockListScreen as a navigation destination, passing a back callback built from the same
 * controller.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.settings.BlockListScreen

private class BlockListScreenRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Calling onBack pops one entry, which returns to whatever destination pushed the block
        // list.
        BlockListScreen(
            onBack = BlockListBackAction(navController),
        )
    }
}
