/*
 * Defines a closed set of four bottom navigation destinations, each pairing a route string with a
 * title and filled and outlined icons for the selected and unselected states.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.ui.graphics.vector.ImageVector

sealed class BottomNavItem(
    val route: String,
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val isAvatar: Boolean = false
) {
    data object Updates : BottomNavItem(
        route = "status",
        title = "Updates",
        selectedIcon = Icons.Filled.Circle,
        unselectedIcon = Icons.Outlined.Circle
    )

    data object Calls : BottomNavItem(
        route = "calls",
        title = "Calls",
        selectedIcon = Icons.Filled.Call,
        unselectedIcon = Icons.Outlined.Call
    )

    /**
     * The route "conversations" and the title "Chats" differ, so a route cannot be derived from a
     * title.
     */
    data object Chats : BottomNavItem(
        route = "conversations",
        title = "Chats",
        selectedIcon = Icons.Filled.ChatBubble,
        unselectedIcon = Icons.Outlined.ChatBubble
    )

    /**
     * This is the only item that sets isAvatar to true, and its Circle icons are the same pair
     * that Updates uses.
     */
    data object You : BottomNavItem(
        route = "you",
        title = "You",
        selectedIcon = Icons.Filled.Circle,
        unselectedIcon = Icons.Outlined.Circle,
        isAvatar = true
    )
}
