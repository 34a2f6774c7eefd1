package com.miravo.xentrop.ui

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.ui.debug.DebugJankStatsTracker
import com.miravo.xentrop.ui.media.ChatMediaAppLifecycleBridge
import com.miravo.xentrop.ui.navigation.XentropNavigation
import com.miravo.xentrop.ui.theme.XentropTheme
import com.miravo.xentrop.ui.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** When true, the app lock overlay is shown. */
    var appLockVisible by mutableStateOf(true)
        private set

    /**
     * Cached result of the last preference read, so onStop can raise the cover without suspending.
     */
    private var appLockKnownEnabled = false
    /**
     * Set only by a successful credential result and cleared in onStop or on failure, so the next
     * onStart prompts again.
     */
    private var appLockPassedForForeground = false
    /**
     * True while the credential screen is up; that screen stops this activity, so onStop and
     * enforceAppLockIfNeeded check this flag to avoid re-arming the lock or launching a second
     * prompt.
     */
    private var appLockPromptActive = false

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts. A cancelled or failed prompt keeps the cover and sends the task to the back, so the
     * content is never revealed; the next onStart asks again.
     */
    private val appLockLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            appLockPromptActive = false
            if (result.resultCode == RESULT_OK) {
                appLockPassedForForeground = true
                appLockVisible = false
            } else {
                appLockPassedForForeground = false
                appLockVisible = true
                moveTaskToBack(true)
            }
        }

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured by both the keep-on-screen lambda and onInitialStateReady, so the splash stays
        // until the view model finishes loading.
        var keepSplashOnScreen = true
        val splashScreen = installSplashScreen()
        splashScreen.setKeepOnScreenCondition { keepSplashOnScreen }
        
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Runs before setContent so that pendingOpenCallUi is already set when the composition
        // first reads it.
        requestOpenCallFromIntent(intent)

        val pendingConvId = intent?.getStringExtra("conversation_id")
        val intentAction = intent?.action
        val intentExtras = intent?.extras?.keySet()
        android.util.Log.i(TAG, "onCreate: intent action=$intentAction conversation_id=$pendingConvId extras=$intentExtras")

        if (pendingConvId != null) {
            XentropApp.getInstance().pendingConversationId.value = pendingConvId
            android.util.Log.i(TAG, "onCreate: pendingConversationId set to $pendingConvId")
        }

        // Only the launch intent's link becomes initialDeepLink; links arriving later take the
        // pendingDeepLinkRequest path in onNewIntent.
        val deepLinkUri = extractDeepLink(intent)

        setContent {
            val prefs = XentropApp.getInstance().preferences
            // "dark" is used until the preference flow emits, and any value other than "light"
            // gives the dark theme.
            val themeMode by prefs.themeMode.collectAsState("dark")
            val darkTheme = themeMode != "light"
            
            XentropTheme(darkTheme = darkTheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val windowSizeClass = calculateWindowSizeClass(this@MainActivity)
                    XentropApp(
                        initialDeepLink = deepLinkUri,
                        windowWidthSizeClass = windowSizeClass.widthSizeClass,
                        isAppLocked = appLockVisible,
                        onInitialStateReady = { keepSplashOnScreen = false },
                    )
                }
            }
        }
        DebugJankStatsTracker.attachIfDebug(this)
    }

    override fun onStart() {
        super.onStart()
        // Called on every start, not only the first, so active call audio is reasserted whenever
        // the activity becomes visible again.
        XentropApp.getInstance().callManager.reassertActiveCallAudio("main_activity_on_start")
        enforceAppLockIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        // No pause on a configuration change, and none in picture-in-picture mode, where the UI is
        // still on screen.
        if (isChangingConfigurations) return
        if (isInPictureInPictureMode) return
        ChatMediaAppLifecycleBridge.pauseChatMediaForUiHidden(this)
    }

    override fun onStop() {
        super.onStop()
        if (isChangingConfigurations) return
        // This stop is caused by the prompt itself, so the pass state is left alone.
        if (appLockPromptActive) return
        appLockPassedForForeground = false
        // The cover is raised only when the lock is known to be on, so users without a lock see no
        // black screen when they return.
        if (appLockKnownEnabled) {
            appLockVisible = true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this newest one rather than the launch intent.
        setIntent(intent)
        requestOpenCallFromIntent(intent)

        val conversationId = intent.getStringExtra("conversation_id")
        android.util.Log.i(TAG, "onNewIntent: action=${intent.action} conversation_id=$conversationId extras=${intent.extras?.keySet()}")
        if (conversationId != null) {
            XentropApp.getInstance().pendingConversationId.value = conversationId
            android.util.Log.i(TAG, "onNewIntent: pendingConversationId set to $conversationId")
        }

        val deepLinkUri = extractDeepLink(intent)
        if (deepLinkUri != null) {
            android.util.Log.i(TAG, "Deep link received while running (routing via pendingDeepLinkRequest): $deepLinkUri")
            XentropApp.getInstance().pendingDeepLinkRequest.value = deepLinkUri
        }
    }

    /** Requests the call UI when the intent asks for it and a call is active. */
    private fun requestOpenCallFromIntent(intent: Intent?) {
        // Comparing with true treats a null intent and a missing extra the same as false.
        if (intent?.getBooleanExtra(EXTRA_OPEN_ACTIVE_CALL, false) != true) return
        val app = XentropApp.getInstance()
        if (app.callManager.currentCall.value != null) {
            app.pendingOpenCallUi.value = true
            android.util.Log.i(TAG, "requestOpenCallFromIntent: pendingOpenCallUi set (active call)")
        } else {
            // Writing false clears any earlier request, so a stale request cannot open the call UI
            // after the call has ended.
            app.pendingOpenCallUi.value = false
            android.util.Log.w(TAG, "requestOpenCallFromIntent: no current call — ignoring")
        }
    }

    private fun enforceAppLockIfNeeded() {
        // Returns early while a prompt is showing or once the lock has been passed since the last
        // onStop.
        if (appLockPromptActive) return
        if (appLockPassedForForeground) return
        lifecycleScope.launch {
            val prefs = XentropApp.getInstance().preferences
            // The preference is a Flow, so first() inside a coroutine reads its current value
            // once.
            val enabled = prefs.biometricUnlock.first()
            if (!enabled) {
                appLockKnownEnabled = false
                appLockVisible = false
                return@launch
            }
            appLockKnownEnabled = true
            val km = getSystemService(KeyguardManager::class.java)
            // Without a secure lock screen or a confirm intent the lock cannot be enforced, so the
            // preference is switched off and the cover removed instead of leaving the app blocked.
            if (km != null && km.isDeviceSecure) {
                @Suppress("DEPRECATION")
                val intent = km.createConfirmDeviceCredentialIntent(
                    "Unlock Xentrop",
                    "Use your device lock to open Xentrop",
                )
                if (intent != null) {
                    // The cover goes up before the prompt launches, so nothing shows during the
                    // switch to the credential screen.
                    appLockVisible = true
                    appLockPromptActive = true
                    appLockLauncher.launch(intent)
                } else {
                    XentropApp.getInstance().preferences.setBiometricUnlock(false)
                    appLockKnownEnabled = false
                    appLockVisible = false
                }
            } else {
                XentropApp.getInstance().preferences.setBiometricUnlock(false)
                appLockKnownEnabled = false
                appLockVisible = false
            }
        }
    }

    private fun extractDeepLink(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        android.util.Log.i(TAG, "Processing deep link: $uri")

        return when {
            // xentrop://env/<code>
            uri.scheme == "xentrop" && uri.host == "env" -> {
                // removePrefix strips one leading slash only, so a path "/a/b" becomes "a/b" and
                // is passed on unchanged.
                val emojiCode = uri.path?.removePrefix("/")
                if (!emojiCode.isNullOrBlank()) "xentrop://env/$emojiCode" else null
            }

            uri.scheme == "xentrop" && uri.host == "add" -> {
                val userId = uri.path?.removePrefix("/")
                if (!userId.isNullOrBlank()) "xentrop://add/$userId" else null
            }

            // HTTPS only for the app's own host — do not treat arbitrary https links as actions.
            uri.scheme == "xentrop" && uri.path?.startsWith("/add/") == true -> {
                val userId = uri.path?.removePrefix("/add/")
                if (!userId.isNullOrBlank()) "xentrop://add/$userId" else null
            }
            uri.scheme == "https" && uri.host == "app-links.example" && uri.path?.startsWith("/add/") == true -> {
                val userId = uri.path?.removePrefix("/add/")
                if (!userId.isNullOrBlank()) "xentrop://add/$userId" else null
            }
            uri.scheme == "https" && uri.host == "app-links.example" && uri.path?.startsWith("/env/") == true -> {
                val emojiCode = uri.path?.removePrefix("/env/")
                if (!emojiCode.isNullOrBlank()) "xentrop://env/$emojiCode" else null
            }
            else -> null
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Public so that other components can set this extra on intents that open the activity.
         */
        const val EXTRA_OPEN_ACTIVE_CALL = "open_active_call"
    }
}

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
    // viewModel() here is scoped to the hosting activity, so the state survives recomposition and
    // configuration changes.
    val vm: MainViewModel = viewModel()
    val uiState by vm.uiState.collectAsState()

    // Report readiness once the initial state has finished loading.
    LaunchedEffect(uiState.isLoading) {
        if (!uiState.isLoading) {
            onInitialStateReady()
        }
    }

    // Full-screen black screen while the auth state is loading.
    if (uiState.isLoading) {
        // The same black as the splash hand-off and the lock cover, so the screen does not flash
        // while loading.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        )
        return
    }

    // Hold the deep link in Compose state so it can be replaced by newer links and cleared
    // once navigation has handled it.
    var pendingDeepLink by remember { mutableStateOf(initialDeepLink) }
    // remember keeps only the first value, so this effect is what picks up a new non-null
    // initialDeepLink; a null never clears a pending link.
    LaunchedEffect(initialDeepLink) {
        if (initialDeepLink != null) {
            pendingDeepLink = initialDeepLink
        }
    }
    val postIntentDeepLink by XentropApp.instance.pendingDeepLinkRequest.collectAsState()
    LaunchedEffect(postIntentDeepLink) {
        // Writing null here re-triggers this effect, which then returns at the null check.
        val incoming = postIntentDeepLink ?: return@LaunchedEffect
        // Consume so a later unrelated recomposition cannot replay the same link.
        XentropApp.instance.pendingDeepLinkRequest.value = null
        pendingDeepLink = incoming
    }

    // The pending link stays set until navigation calls onDeepLinkHandled, so it is delivered even
    // if navigation was not ready on the first composition.
    XentropNavigation(
        isLoggedIn             = uiState.isLoggedIn,
        isLoading              = uiState.isLoading,
        pendingDeepLink        = pendingDeepLink,
        onDeepLinkHandled      = { pendingDeepLink = null },
        onLoginComplete        = { vm.onIdentityCreated() },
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
    // Fills whatever space its parent gives it, which inside XentropApp is the full-size Surface.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    )
}
