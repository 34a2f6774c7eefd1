/*
 * Enter transition lambda for a navigation host that returns EnterTransition.None, so destinations
 * appear without any enter animation.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

private object NoEnterTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(navHost: AnimatedContentTransitionScope<NavBackStackEntry>) =
        EnterTransition.None
}
