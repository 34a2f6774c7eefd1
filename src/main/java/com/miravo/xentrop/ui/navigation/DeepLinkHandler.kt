/*
 * Handles one pending contact link: the messaging service adds the contact, and when a peer id
 * comes back the user sees a toast and the chat is preloaded and opened. A failed Result and a
 * thrown exception each end in a log line and a toast.
 */
package com.miravo.xentrop.ui.navigation

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.navigation.NavHostController

import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.ui.screens.chat.ChatViewModel
import kotlin.coroutines.cancellation.CancellationException

internal object DeepLinkHandler {

    suspend fun handle(
        pendingDeepLink: String, context: Context,
        onDeepLinkHandled: () -> Unit, navController: NavHostController
    ) {
        // Add the contact from the link, then open its chat
        try {
            val messagingService = XentropApp.getInstance().messagingService
            val result = messagingService.addContactFromLink(pendingDeepLink, null)
            result.fold(
                onSuccess = { peerId ->
                    if (peerId != null) {
                        Log.i(
                            "XentropNavigation",
                            "Deep link: Contact added, navigating to chat: $peerId"
                        )
                        Toast.makeText(
                            context,
                            "Contact added!",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Awaited first, so openChat runs only after the preload call returns.
                        ChatViewModel.preloadAwait(peerId)
                        openChat(navController, peerId)
                    }
                },
                onFailure = { error ->
                    val message = error.message ?: "Failed to add contact"
                    Log.e("XentropNavigation", "Deep link failed: $message")
                    Toast.makeText(
                        context,
                        message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being swallowed by the
            // catch-all below; onDeepLinkHandled is skipped on this path.
            throw e
        } catch (e: Exception) {
            Log.e("XentropNavigation", "Deep link error: ${e.message}")
            Toast.makeText(
                context,
                "Invalid link",
                Toast.LENGTH_SHORT
            ).show()
        }
        // Reached after success, a null peer id, a failed Result or a caught exception, so the
        // link is reported handled whatever the outcome.
        onDeepLinkHandled()
    }
}
