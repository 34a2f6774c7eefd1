/*
 * Exit transition lambda for a navigation host that returns ExitTransition.None, so the leaving
 * destination goes without animation.
 */
package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

private object NoExitTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    override fun invoke(navHost: AnimatedContentTransitionScope<NavBackStackEntry>) =
        ExitTransition.None
}
