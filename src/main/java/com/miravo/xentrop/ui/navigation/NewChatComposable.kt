package com.miravo.xentrop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.miravo.xentrop.ui.screens.newchat.NewChatScreen

internal class NewChatComposable(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The scanner writes "scanned_qr" into this entry's saved state before popping back, so
        // collecting it here recomposes the screen when a scan result arrives.
        val scannedQr by backStackEntry.savedStateHandle
            .getStateFlow<String?>("scanned_qr", null)
            .collectAsState()

        // Consuming the result removes the key, so the same scan is not handled again after
        // recomposition.
        NewChatScreen(
            onBack = PopBackAction(navController),
            // The new chat replaces this screen, so Back from the chat returns to the list.
            onChatStart = { conversationId ->
                navController.navigate(Screen.Chat.createRoute(conversationId)) {
                    popUpTo(Screen.NewChat.route) { inclusive = true }
                }
            },
            onScanQr = NavigateToQrScanner(navController),
            scannedQrData = scannedQr,
            onScannedQrConsumed = {
                backStackEntry.savedStateHandle.remove<String>("scanned_qr")
            },
        )
    }
}
