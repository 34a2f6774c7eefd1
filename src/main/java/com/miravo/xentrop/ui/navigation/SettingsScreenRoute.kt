/*
 * Wires each SettingsScreen callback to the shared controller: back pops the Settings entry, and
 * every other callback pushes a settings sub-destination on top of it.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.settings.SettingsScreen

/**
 * Hosts SettingsScreen inside a navigation destination; every callback acts on this shared
 * controller.
 */
private class SettingsScreenRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Each destination pushed from here sits above Settings, so its own back action pops one
        // entry and returns here.
        SettingsScreen(
            onBackClick = {
                navController.popBackStack()
            },
            onProfileClick = {
                navController.navigate(Screen.Profile.route) {
                    // With launchSingleTop, repeated taps reuse a Profile entry already on top
                    // instead of stacking another; the Devices, StorageUsage, BlockList and Backup
                    // calls below lack this, so repeated taps can push duplicates.
                    launchSingleTop = true
                }
            },
            onDevicesClick = {
                navController.navigate(Screen.Devices.route)
            },
            onStorageClick = {
                navController.navigate(Screen.StorageUsage.route)
            },
            onBlockListClick = {
                navController.navigate(Screen.BlockList.route)
            },
            onBackupClick = {
                navController.navigate(Screen.Backup.route)
            },
        )
    }
}
