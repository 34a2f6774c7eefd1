/*
 * Sets launchSingleTop, so navigating to the destination already on top reuses it.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavOptionsBuilder

private object LaunchSingleTopOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
