package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.calls.CallsListScreen

/** Destination content for the calls list, shown inside the bottom navigation host. */
internal fun CallsComposableContent(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        BottomNavContentHost {
            // Both call callbacks start an outgoing peer-to-peer call and differ only in isVideo.
            // launchSingleTop keeps a repeated tap from stacking a second call screen when one is
            // already on top. A new call opens the new-chat screen instead of going straight to
            // the call route.
            CallsListScreen(
                onVoiceCall = { conversationId, callerName ->
                    navController.navigate(
                        Screen.Call.createRoute(
                            conversationId = conversationId,
                            callType = "outgoing",
                            isVideo = false,
                            isP2P = true,
                            contactName = callerName
                        )
                    ) { launchSingleTop = true }
                },
                onVideoCall = { conversationId, callerName ->
                    navController.navigate(
                        Screen.Call.createRoute(
                            conversationId = conversationId,
                            callType = "outgoing",
                            isVideo = true,
                            isP2P = true,
                            contactName = callerName
                        )
                    ) { launchSingleTop = true }
                },
                onNewCall = { navController.navigate(Screen.NewChat.route) { launchSingleTop = true } }
            )
        }
    }
