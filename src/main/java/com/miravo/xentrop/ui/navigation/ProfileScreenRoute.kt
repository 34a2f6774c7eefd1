/*
 * Shows ProfileScreen as a navigation destination whose back callback is a PopBackAction built on
 * the same controller.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.profile.ProfileScreen

private class ProfileScreenRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Popping here returns to the entry below Profile, such as Settings when Profile was
        // opened from there.
        ProfileScreen(onBack = PopBackAction(navController))
    }
}
