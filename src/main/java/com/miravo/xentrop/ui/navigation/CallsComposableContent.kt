package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.calls.CallsScreen

/** Destination content for the calls list, shown inside the bottom navigation host. */
internal fun CallsComposableContent(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        BottomNavContentHost {
            // A call back starts an outgoing call under the "outgoing" placeholder id, audio or
            // video as asked. launchSingleTop keeps a repeated tap from stacking a second call
            // screen when one is already on top. A new call opens the new-chat screen instead of
            // going straight to the call route.
            CallsScreen(
                onCallClick = { conversationId, callerName, isVideo ->
                    navController.navigate(
                        Screen.Call.createRoute(
                            conversationId = conversationId,
                            callId = "outgoing",
                            isVideo = isVideo,
                            isOutgoing = true,
                            callerName = callerName
                        )
                    ) { launchSingleTop = true }
                },
                onNewCall = { navController.navigate(Screen.NewChat.route) { launchSingleTop = true } }
            )
        }
    }
