/*
 * Returns EnterTransition.None for any navigation back stack entry, so the incoming screen is
 * shown at once without animating.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

private object NoEnterTransitionAlt : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(navHost: AnimatedContentTransitionScope<NavBackStackEntry>) =
        EnterTransition.None
}
