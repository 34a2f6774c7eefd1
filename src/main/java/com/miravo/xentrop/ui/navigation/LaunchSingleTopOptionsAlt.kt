/*
 * Navigation options with launchSingleTop on, so the top destination is not stacked twice.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavOptionsBuilder

private object LaunchSingleTopOptionsAlt: (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
