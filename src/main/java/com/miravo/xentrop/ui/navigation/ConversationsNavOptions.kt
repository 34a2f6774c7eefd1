package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavOptionsBuilder

/** Pops back to the conversation list saving its state, and restores saved state of the target. */
internal val ConversationsNavOptions: NavOptionsBuilder.() -> Unit = {
    popUpTo(Screen.Conversations.route) { saveState = true }
    launchSingleTop = true
    restoreState = true
}
