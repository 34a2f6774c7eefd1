/*
 * Builds the app's root Compose navigation graph and the chrome drawn around it. One
 * NavHostController drives every route, and login state alone picks the start destination. Effects
 * keyed to login state, the current route and app-wide flows navigate through that same
 * controller: deep links, call state, an ongoing recovery that changes data, and notification
 * taps. Routes draw inside a black Box, and a bottom bar shows only on the three tab routes. A
 * dimmed spinner covers everything while loading, unless a call route is on screen.
 */
package com.miravo.xentrop.ui.navigation

import android.net.Uri
import android.util.Log
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.dialog
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.backup.BackupStatusRepository
import com.miravo.xentrop.ui.chatv2.comparison.ChatComparisonScreen
import com.miravo.xentrop.ui.components.TerraBottomNavBar
import com.miravo.xentrop.ui.debug.ChatScrollStressScreen
import com.miravo.xentrop.ui.debug.ViewportProbeScreen
import com.miravo.xentrop.ui.screens.call.CallScreen
import com.miravo.xentrop.ui.screens.calls.CallsListScreen
import com.miravo.xentrop.ui.screens.chat.ChatScreen
import com.miravo.xentrop.ui.screens.chat.ChatViewModel
import com.miravo.xentrop.ui.screens.conversations.ConversationsScreen
import com.miravo.xentrop.ui.screens.environment.EnvironmentSettingsScreen
import com.miravo.xentrop.ui.screens.environment.EnvironmentSetupScreen
import com.miravo.xentrop.ui.screens.onboarding.OnboardingScreen
import com.miravo.xentrop.ui.screens.profile.ProfileScreen
import com.miravo.xentrop.ui.screens.settings.BackupScreen
import com.miravo.xentrop.ui.screens.settings.BlockListScreen
import com.miravo.xentrop.ui.screens.settings.SettingsScreen
import com.miravo.xentrop.ui.screens.settings.StorageUsageScreen
import com.miravo.xentrop.ui.screens.settings.YouScreen
import com.miravo.xentrop.ui.screens.transfer.TransferOutScreen
import com.miravo.xentrop.ui.screens.verify.VerifyContactScreen
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

private const val TAG = "XentropNavigation"

/**
 * Added below content as bottom padding, on top of the system navigation-bar inset, by
 * BottomNavContentHost. Only the three tab screens are wrapped, which are also the only routes
 * that show the bar.
 */
private val BottomNavReservedHeight = 61.dp

/**
 * usePlatformDefaultWidth = false lets the dialog span the whole window width instead of the
 * platform's default dialog width. decorFitsSystemWindows = false lets its content extend under
 * the system bars.
 */
private val LabFullscreenDialogProperties = DialogProperties(
    usePlatformDefaultWidth = false,
    decorFitsSystemWindows = false,
)

/**
 * Checked against the current destination's route pattern to decide when the bottom bar is drawn.
 * Chat, settings and dialog routes are not in the set, so the bar hides there.
 */
private val bottomNavRoutes = setOf(
    Screen.Conversations.route,
    Screen.Calls.route,
    Screen.You.route,
)

// Keeps content clear of the bottom navigation bar
@Composable
internal fun BottomNavContentHost(content: @Composable () -> Unit) {
    // The padding modifiers stack, so content ends above both the reserved height and the system
    // inset. For example, with a 24dp gesture inset the content stops 61 + 24 = 85dp above the
    // bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = BottomNavReservedHeight)
            .navigationBarsPadding(),
    ) {
        content()
    }
}

internal fun openChat(navController: NavHostController, conversationId: String) {
    // launchSingleTop keeps at most one chat entry on top of the back stack, so opening a chat
    // while one is already showing does not stack a second copy.
    navController.navigate(Screen.Chat.createRoute(conversationId)) {
        launchSingleTop = true
    }
}

@Composable
fun XentropNavigation(
    isLoggedIn: Boolean,
    isLoading: Boolean,
    pendingDeepLink: String? = null,
    onDeepLinkHandled: () -> Unit = {},
    onLoginComplete: () -> Unit = {},
    windowWidthSizeClass: WindowWidthSizeClass = WindowWidthSizeClass.Compact,
) {
    val navController = rememberNavController()
    // Logged-in users land on Conversations and everyone else on Onboarding. No other input
    // affects the start route.
    val startDestination = if (isLoggedIn) Screen.Conversations.route else Screen.Onboarding.route
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // No call is placed when the conversation is not found. Failures are logged and not
    // rethrown, so the calling screen stays usable.
    fun startCall(conversationId: String, withVideo: Boolean) {
        // Runs in the composition's scope, so a pending lookup or call is cancelled if this
        // navigation leaves composition.
        scope.launch {
            val conv = XentropApp.instance.database.conversationDao().getConversation(conversationId)
            if (conv != null) {
                try {
                    XentropApp.instance.callManager.placeCall(conv, withVideo = withVideo)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start call", e)
                }
            }
        }
    }

    // Turns back stack changes into Compose state, so the route-derived values below, and every
    // effect keyed on them, recompute after each navigation.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    // Keyed on the entry id rather than the route, so focus is still cleared when moving between
    // two entries of the same route, such as one chat and another.
    val currentBackStackEntryId = navBackStackEntry?.id
    val showBottomNav = currentRoute in bottomNavRoutes
    LaunchedEffect(currentBackStackEntryId) {
        // The entry is null only before the graph has set its first destination, and there is
        // nothing to clear then.
        if (currentBackStackEntryId == null) return@LaunchedEffect
        // force = true clears focus even from a field that would otherwise keep it. Together with
        // hide(), this stops the keyboard from carrying over onto the next screen.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Keyed on login state too, so a non-environment link that arrives before login is tried again
    // once isLoggedIn turns true.
    LaunchedEffect(pendingDeepLink, isLoggedIn) {
        val deepLink = pendingDeepLink ?: return@LaunchedEffect
        // Environment links are handled even when logged out. Setup is reachable before login, and
        // applying it leads on to Onboarding.
        if (deepLink.startsWith("xentrop://env/")) {
            val encoded = deepLink.removePrefix("xentrop://env/")
            // The rest of the link is encoded again so it fits into one route segment. For
            // example, a "/" inside it becomes "%2F" instead of splitting the route.
            val url = Uri.encode(encoded)
            Log.i(TAG, "Environment deep link received")
            navController.navigate(Screen.EnvironmentSetup.createRoute(url)) {
                // launchSingleTop = false lets every environment link push a new setup entry, even
                // when a setup screen is already on top.
                launchSingleTop = false
            }
            // Called right after navigating, so the caller can clear the pending link before this
            // effect runs again.
            onDeepLinkHandled()
            return@LaunchedEffect
        }
        if (!isLoggedIn) return@LaunchedEffect
        Log.i(TAG, "Processing deep link: $deepLink")
        // Launched in the outer scope, so the handler is not cancelled when this effect restarts
        // on a key change. The handler receives onDeepLinkHandled instead of this effect calling
        // it.
        scope.launch {
            DeepLinkHandler.handle(deepLink, context, onDeepLinkHandled, navController)
        }
    }

    // Global incoming call listener
    LaunchedEffect(isLoggedIn) {
        // On logout the callback is cleared and no collector starts. The collector from the
        // logged-in run is cancelled because the effect restarted.
        if (!isLoggedIn) {
            XentropApp.instance.callManager.setOnIncomingCall(null)
            return@LaunchedEffect
        }
        XentropApp.instance.callManager.setOnIncomingCall { }
        // combine emits a new snapshot when any of the four flows changes, once all four have
        // emitted at least once. distinctUntilChanged drops a snapshot equal to the previous one,
        // and collect applies each snapshot in turn.
        combine(
            XentropApp.instance.callManager.currentCall,
            XentropApp.instance.callManager.callState,
            XentropApp.instance.pendingOpenCallUi,
            XentropApp.instance.callManager.callUiOwner,
        ) { call, state, pending, owner ->
            CallCoordinatorState(call, state, pending, owner)
        }.distinctUntilChanged().collect { callState ->
            navController.collectCallNavigation(
                context = XentropApp.instance,
                callState = callState,
            )
        }
    }

    // Keyed on currentRoute, so the recovery check runs again after every navigation.
    LaunchedEffect(isLoading, isLoggedIn, currentRoute) {
        if (isLoading || !isLoggedIn) return@LaunchedEffect
        val route = currentRoute ?: return@LaunchedEffect
        // Backup is skipped because the user is already there, and "call/" routes are skipped so
        // an active call screen is never replaced.
        if (route == Screen.Backup.route || route.startsWith("call/")) return@LaunchedEffect
        // The status is read fresh on each run. If the user pops from Backup to Conversations
        // while a recovery that changes data is still going on, the route change reruns this check
        // and sends them back to Backup.
        val restore = BackupStatusRepository(context).currentStatus().recovery
        if (restore != null && restore.isMutatingRecovery) {
            navController.navigate(Screen.Backup.route) {
                launchSingleTop = true
            }
        }
    }

    // Notification tap → navigate to conversation
    val pendingConvId by XentropApp.instance.pendingConversationId.collectAsState()
    // Keyed on login state too, so a notification tapped before login opens its chat once login
    // completes.
    LaunchedEffect(pendingConvId, isLoggedIn) {
        val convId = pendingConvId
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        Log.i(TAG, "pendingConvId effect fired: convId=$convId isLoggedIn=$isLoggedIn currentRoute=$currentRoute")
        val convIdNow = pendingConvId ?: return@LaunchedEffect
        if (!isLoggedIn) return@LaunchedEffect
        Log.i(TAG, "Notification tap: navigating to conversation $convIdNow")
        // openChat runs only after ChatViewModel.preloadAwait returns for this conversation id.
        ChatViewModel.preloadAwait(convIdNow)
        openChat(navController, convIdNow)
        // Cleared after navigating. The reset reruns this effect with null, which returns early,
        // and a later tap on the same conversation changes the value again so the effect fires.
        XentropApp.instance.pendingConversationId.value = null
    }

    // User display name + avatar for bottom nav You tab
    val userDisplayName = remember { mutableStateOf("") }
    val userAvatarUrl = remember { mutableStateOf<String?>(null) }
    // Stays null while logged out, so the observers below never start without a logged-in app.
    val app = if (isLoggedIn) XentropApp.instance else null
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn || app == null) return@LaunchedEffect
        // Name and avatar are observed in parallel. Each one updates its tab state whenever it
        // changes.
        launch { DisplayNameObserver.observe(app, userDisplayName) }
        launch { AvatarUrlObserver.observe(app, userAvatarUrl) }
    }
    // Call routes share the "call/" prefix. The backup redirect above tests the same prefix.
    val callOwnsScreen = currentRoute?.startsWith("call/") == true
    // The loading overlay is held back on a call route, so a call shown during startup stays
    // visible.
    val showStartupLoading = isLoading && !callOwnsScreen

    // The black background shows through while screens cross-fade.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
    // The fades set here apply to every destination except the three tab routes, which override
    // enter and exit.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier.fillMaxSize(),
        enterTransition = { fadeIn() },
        exitTransition = { fadeOut() },
        popEnterTransition = { fadeIn() },
        popExitTransition = { fadeOut() },
    ) {
        composable(Screen.Onboarding.route) { entry ->
            // The scanner hands its result back through this entry's saved state.
            val scannedQr by entry.savedStateHandle.getStateFlow<String?>("scanned_qr", null).collectAsState()
            // The flag is written to this entry before the scanner opens. Removing "scanned_qr"
            // once handled keeps the same code from being processed again on a later
            // recomposition.
            OnboardingScreen(
                onComplete = onLoginComplete,
                onScanQr = {
                    entry.savedStateHandle["expect_enterprise_env"] = true
                    navController.navigate(Screen.QrScanner.route)
                },
                scannedQrData = scannedQr,
                onScannedQrHandled = { entry.savedStateHandle.remove<String>("scanned_qr") },
            )
        }

        composable(Screen.EnvironmentSetup.route) {
            EnvironmentSetupScreen(
                // "-" opens the setup screen with no payload, for entering one by hand.
                payload = it.arguments?.getString("payload")?.takeIf { p -> p != "-" },
                onEnvironmentApplied = {
                    navController.navigate(Screen.Onboarding.route) {
                        // Removes the setup entry, and any entries above it, before Onboarding is
                        // pushed, so back from Onboarding does not return to a setup that has
                        // already been applied.
                        popUpTo(Screen.EnvironmentSetup.route) { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }

        // tween(1) fades last one millisecond, so tab switches look instant. Only enter and exit
        // are overridden; popping keeps the graph's default fades.
        composable(
            Screen.Conversations.route,
            enterTransition = { fadeIn(animationSpec = tween(1)) },
            exitTransition = { fadeOut(animationSpec = tween(1)) },
        ) {
            BottomNavContentHost {
            ConversationsScreen(
                onConversationClick = { conversationId ->
                    openChat(navController, conversationId)
                },
                onNewChatClick = { navController.navigate(Screen.NewChat.route) },
            )
            }
        }

        composable(
            Screen.Calls.route,
            enterTransition = { fadeIn(animationSpec = tween(1)) },
            exitTransition = { fadeOut(animationSpec = tween(1)) },
        ) {
            BottomNavContentHost {
            CallsListScreen(
                onCallClick = { _, convId -> startCall(convId, withVideo = false) },
                onVideoCallClick = { _, convId -> startCall(convId, withVideo = true) },
                onNewCallClick = { navController.navigate(Screen.Conversations.route) },
            )
            }
        }
        composable(
            Screen.You.route,
            enterTransition = { fadeIn(animationSpec = tween(1)) },
            exitTransition = { fadeOut(animationSpec = tween(1)) },
        ) {
            BottomNavContentHost {
            YouScreen(
                onSettings = { navController.navigate(Screen.Settings.route) },
                onProfile = { navController.navigate(Screen.Profile.route) },
                onDevices = { navController.navigate(Screen.Devices.route) },
                onTransferDevice = { navController.navigate(Screen.TransferOut.route) },
                onBackup = { navController.navigate(Screen.Backup.route) },
            )
            }
        }

        // If the argument is missing, the entry renders nothing instead of failing.
        composable(
            route = Screen.Chat.route,
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) { backStackEntry ->
            val conversationId = backStackEntry.arguments?.getString("conversationId") ?: return@composable

            ChatScreen(
                conversationId = conversationId,
                onBackClick = { navController.popBackStack() },
                onCallClick = { isVideo, _ -> startCall(conversationId, isVideo) },
                onVerifyClick = { key -> navController.navigate(Screen.VerifyContact.createRoute(key)) },
            )
        }

        composable(
            route = Screen.Call.route,
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("callId") { type = NavType.StringType },
                navArgument("isVideo") { type = NavType.BoolType },
                navArgument("isOutgoing") { type = NavType.BoolType },
                navArgument("callerName") { type = NavType.StringType },
            ),
        ) { backStackEntry ->
            val conversationId = backStackEntry.arguments?.getString("conversationId") ?: return@composable
            // Either required id being absent leaves the screen blank. The two flags fall back to
            // false.
            val callId = backStackEntry.arguments?.getString("callId") ?: return@composable
            val isVideo = backStackEntry.arguments?.getBoolean("isVideo") ?: false
            val isOutgoing = backStackEntry.arguments?.getBoolean("isOutgoing") ?: false
            // The caller name is URL-decoded, and an absent or empty name is shown as "Unknown".
            val callerName = Uri.decode(backStackEntry.arguments?.getString("callerName") ?: "") ?: ""

            CallScreen(
                conversationId = conversationId,
                callId = callId,
                isVideoCall = isVideo,
                isOutgoing = isOutgoing,
                callerName = callerName.ifEmpty { "Unknown" },
                onCallEnded = {
                    navController.navigate(Screen.Conversations.route) {
                        // Clears the stack up to and including Conversations, then pushes a fresh
                        // copy, so back from the list cannot return to the ended call.
                        popUpTo(Screen.Conversations.route) { inclusive = true }
                    }
                },
            )
        }

        // NewChatComposable(navController) returns a function that is called with this
        // destination's scope and its entry.
        composable(Screen.NewChat.route) { entry ->
            NewChatComposable(navController)(this, entry)
        }

        composable(Screen.QrScanner.route) { entry ->
            QrScannerComposable(navController)(this, entry)
        }

        composable(Screen.Settings.route) {
            SettingsScreen(
                onBackClick = { navController.popBackStack() },
                onProfileClick = { navController.navigate(Screen.Profile.route) },
                onBackupClick = { navController.navigate(Screen.Backup.route) },
                onDevicesClick = { navController.navigate(Screen.Devices.route) },
                onBlockListClick = { navController.navigate(Screen.BlockList.route) },
                onStorageClick = { navController.navigate(Screen.StorageUsage.route) },
                onChatV2BenchClick = { navController.navigate(Screen.ChatV2Bench.route) },
                onChatComparisonClick = { navController.navigate(Screen.ChatComparison.createRoute()) },
                onChatScrollStressClick = { navController.navigate(Screen.ChatScrollStress.route) },
                onViewportProbeClick = { navController.navigate(Screen.ViewportProbe.route) },
                onEnvironmentClick = { navController.navigate(Screen.Environment.route) },
            )
        }

        composable(Screen.Profile.route) {
            ProfileScreen(
                onBack = { navController.popBackStack() },
                onSequester = { navController.navigate(Screen.Backup.route) },
            )
        }

        // DevicesScreenRoute is built for the controller and then invoked with this entry.
        composable(Screen.Devices.route) { entry ->
            with(DevicesScreenRoute(navController)) { invoke(entry) }
        }

        composable(Screen.TransferOut.route) {
            TransferOutScreen(
                onBack = { navController.popBackStack() },
            )
        }

        // This screen can also be reached through the recovery redirect above. Popping away while
        // that recovery is still going on brings the user straight back here.
        composable(Screen.Backup.route) {
            BackupScreen(
                onBack = { navController.popBackStack() },
            )
        }

        composable(Screen.BlockList.route) {
            BlockListScreen(onBack = { navController.popBackStack() })
        }
        composable(Screen.StorageUsage.route) {
            StorageUsageScreen(onBack = { navController.popBackStack() })
        }
        composable(Screen.Environment.route) {
            EnvironmentSettingsScreen(
                onBack = { navController.popBackStack() },
                onSetup = { navController.navigate(Screen.EnvironmentSetup.createRoute("-")) },
            )
        }
        composable(
            Screen.VerifyContact.route,
            arguments = listOf(
                navArgument("contactPublicKey") { type = NavType.StringType },
            ),
        ) { entry ->
            val scannedQr by entry.savedStateHandle.getStateFlow<String?>("scanned_qr", null).collectAsState()
            // A missing key leaves the screen blank. A scan result comes back through "scanned_qr"
            // on this entry's saved state, the same way as on Onboarding.
            VerifyContactScreen(
                contactPublicKey = entry.arguments?.getString("contactPublicKey") ?: return@composable,
                onBack = { navController.popBackStack() },
                onScanQr = { navController.navigate(Screen.QrScanner.route) },
                scannedQrData = scannedQr,
            )
        }

        // Debug lab screens, opened from Settings, as full-window dialogs over the app.
        dialog(Screen.ChatScrollStress.route, dialogProperties = LabFullscreenDialogProperties) {
            ChatScrollStressScreen(onBack = { navController.popBackStack() })
        }
        dialog(Screen.ViewportProbe.route, dialogProperties = LabFullscreenDialogProperties) {
            ViewportProbeScreen(onBack = { navController.popBackStack() })
        }
        dialog(
            Screen.ChatComparison.route,
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
            dialogProperties = LabFullscreenDialogProperties,
        ) { entry ->
            // "-" stands for no conversation, so the comparison uses its fake data only.
            ChatComparisonScreen(
                conversationId = entry.arguments?.getString("conversationId")?.takeIf { it != "-" },
                onBack = { navController.popBackStack() },
            )
        }
        // chatV2BenchContent takes no arguments here, so this destination passes it no back
        // callback.
        dialog(Screen.ChatV2Bench.route, dialogProperties = LabFullscreenDialogProperties) {
            chatV2BenchContent()
        }
    }

    // Drawn after the NavHost in the same Box, so it sits on top at the bottom. launchSingleTop
    // keeps repeated taps on a tab from stacking copies of it.
    if (showBottomNav && isLoggedIn) {
        TerraBottomNavBar(
            currentRoute = currentRoute,
            onNavigate = { item ->
                navController.navigate(item.route) {
                    launchSingleTop = true
                }
            },
            modifier = Modifier.align(Alignment.BottomCenter),
            userAvatarUrl = userAvatarUrl.value,
            userDisplayName = userDisplayName.value,
        )
    }

    // Drawn last, so the 92 percent black layer covers both the screens and the bottom bar while
    // the app is loading.
    if (showStartupLoading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f)),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
    }
}
