package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.settings.SettingsScreen

/**
 * Hosts SettingsScreen inside a navigation destination; every callback acts on this shared
 * controller, and the bottom navigation bar is always shown.
 */
private class SettingsScreenRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        SettingsScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onNavigateToProfile = {
                navController.navigate(Screen.Profile.route) {
                    // Single-top keeps a repeated tap from stacking a second Profile entry when
                    // Profile is already on top.
                    launchSingleTop = true
                }
            },
            onNavigateToPrivacy = {
                navController.navigate(Screen.Privacy.route) {
                    // Same single-top rule as Profile.
                    launchSingleTop = true
                }
            },
            onNavigateToNotifications = {
                navController.navigate(Screen.Notifications.route) {
                    // Same single-top rule as Profile.
                    launchSingleTop = true
                }
            },
            onNavigateToDevices = {
                navController.navigate(Screen.Devices.route)
            },
            onNavigateToStorageUsage = {
                navController.navigate(Screen.StorageUsage.route)
            },
            onNavigateToBlockList = {
                navController.navigate(Screen.BlockList.route)
            },
            onNavigateToBackupRestore = {
                navController.navigate(Screen.BackupRestore.route)
            },
            onNavigateToHelp = {
                navController.navigate(Screen.Help.route)
            },
            onNavigateToDeleteAccount = {
                navController.navigate(Screen.DeleteAccount.route)
            },
            showBottomNav = true,
        )
    }
}
