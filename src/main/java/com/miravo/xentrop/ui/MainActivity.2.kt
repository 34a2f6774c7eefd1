package com.miravo.xentrop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.ui.navigation.XentropNavigation
import com.miravo.xentrop.ui.viewmodel.MainViewModel

/**
 * Root composable for the Xentrop app.
 *
 * Returns early with a black Box while the UI state is loading, so no navigation graph is
 * composed until the auth state is known.
 *
 * [initialDeepLink] and links posted to [XentropApp.pendingDeepLinkRequest] are copied into
 * local state and handed to [XentropNavigation], which clears it once the link is handled.
 */
@Composable
fun XentropApp(
    initialDeepLink: String?             = null,
    windowWidthSizeClass: WindowWidthSizeClass = WindowWidthSizeClass.Compact,
    isAppLocked: Boolean                 = false,
    onInitialStateReady: () -> Unit      = {}
) {
    val vm: MainViewModel = viewModel()
    val uiState by vm.uiState.collectAsState()

    // Report readiness once the initial state has finished loading.
    LaunchedEffect(uiState.isLoading) {
        // The effect runs on first composition and again each time isLoading changes, so the
        // callback fires again if loading ever turns true and then false.
        if (!uiState.isLoading) {
            onInitialStateReady()
        }
    }

    // Full-screen black screen while the auth state is loading.
    if (uiState.isLoading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        )
        // Because this returns before the deep-link state below is created, that state only starts
        // once loading has finished, and it is then seeded from initialDeepLink.
        return
    }

    // Hold the deep link in Compose state so it can be replaced by newer links and cleared
    // once navigation has handled it.
    var pendingDeepLink by remember { mutableStateOf(initialDeepLink) }
    // remember keeps only the first initialDeepLink, so this effect copies in later non-null
    // values. A null value never clears a link that is still pending.
    LaunchedEffect(initialDeepLink) {
        if (initialDeepLink != null) {
            pendingDeepLink = initialDeepLink
        }
    }
    val postIntentDeepLink by XentropApp.instance.pendingDeepLinkRequest.collectAsState()
    LaunchedEffect(postIntentDeepLink) {
        val incoming = postIntentDeepLink ?: return@LaunchedEffect
        // Consume so a later unrelated recomposition cannot replay the same link.
        XentropApp.instance.pendingDeepLinkRequest.value = null
        // A newer link replaces one that navigation has not handled yet.
        pendingDeepLink = incoming
    }

    // The alias flag is always false from this caller.
    XentropNavigation(
        isLoggedIn             = uiState.isLoggedIn,
        isLoggedInWithAlias    = false,
        pendingDeeplink        = pendingDeepLink,
        onDeeplinkHandled      = { pendingDeepLink = null },
        onIdentityCreated      = { vm.onIdentityCreated() },
        windowWidthSizeClass   = windowWidthSizeClass
    )

    // Drawn above the navigation tree so every destination is covered while the app is locked.
    if (isAppLocked) {
        AppLockPrivacyOverlay()
    }
}

/**
 * Solid black privacy cover used while the app-lock is locked. Stacking this above the
 * [XentropNavigation] tree hides the content regardless of which destination is shown.
 */
@Composable
private fun AppLockPrivacyOverlay() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    )
}
