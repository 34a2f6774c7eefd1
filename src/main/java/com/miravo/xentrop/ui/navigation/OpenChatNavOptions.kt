package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavOptionsBuilder

/** Opens a chat above the conversation list without restoring saved state. */
internal val OpenChatNavOptions: NavOptionsBuilder.() -> Unit = {
    launchSingleTop = true
    restoreState = false
    popUpTo(Screen.Conversations.route) { inclusive = false }
}
