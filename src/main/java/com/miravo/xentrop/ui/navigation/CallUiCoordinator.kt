package com.miravo.xentrop.ui.navigation

import android.util.Log
import androidx.navigation.NavController
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.call.CallManager

/**
 * Single owner that syncs call UI navigation state with [CallManager] state.
 */
object CallUiCoordinator {

    private const val TAG = "CallUiCoord"
    private const val OUTGOING_PLACEHOLDER_CALL_ID = "outgoing"

    /**
     * Sync NavController with call state.
     *
     * @param navController The navigation controller
     * @param app The application (call manager and pending-open flag)
     * @param call Current call info (null if no call)
     * @param state Current call state
     * @param pendingOpenCallUi Flag to open call UI navigation
     */
    fun sync(
        navController: NavController,
        app: XentropApp,
        call: CallManager.CallInfo?,
        state: CallManager.CallState,
        pendingOpenCallUi: Boolean
    ) {
        val currentEntry = navController.currentBackStackEntry
        val route = currentEntry?.destination?.route.orEmpty()
        val currentCallIdArg = currentEntry?.arguments?.getString("callId")
        // Any route starting with "call/" counts; with no back stack entry the route is empty, so
        // this is false.
        val isInCallRoute = route.startsWith("call/")

        // Branch order matters: the incoming check runs before the attached checks, but skips an
        // incoming call that is already shown on its own route.
        when {
            // No active call or call is ending - clear call routes
            call == null ||
            state == CallManager.CallState.IDLE ||
            state == CallManager.CallState.ENDED -> {
                // Clear pendingOpenCallUi flag
                if (app.pendingOpenCallUi.value) {
                    app.pendingOpenCallUi.value = false
                }

                // Pop call route if present (only when actually in call route)
                if (isInCallRoute) {
                    // Pops only the top entry; failures are swallowed so sync never throws here.
                    runCatching { navController.popBackStack() }
                }
            }
            // Incoming call without an explicit open request: don't auto-open the main CallScreen.
            !pendingOpenCallUi && !call.isOutgoing
                    && !(isInCallRoute && currentCallIdArg == call.callId) -> {
                if (isInCallRoute) {
                    runCatching { navController.popBackStack() }
                }
                // Runs on every sync while an incoming call stays unopened, so this may be
                // recorded repeatedly.
                app.callManager.recordMainRouteIncomingAutoOpenBlocked(
                    call.callId,
                    "incoming_requires_explicit_open"
                )
                Log.i(TAG, "skip main CallScreen; incoming call requires explicit open callId=${call.callId}")
            }
            // Already on this call's route — don't re-navigate (prevents loop).
            // Placeholder route ("outgoing") is a valid attach target for an
            // outgoing call; it is treated as "already attached".
            isInCallRoute
                    && call.isOutgoing
                    && currentCallIdArg == OUTGOING_PLACEHOLDER_CALL_ID -> {
                if (app.pendingOpenCallUi.value) {
                    app.pendingOpenCallUi.value = false
                }
                // Claims with the real call ID although the route still carries the placeholder
                // argument.
                app.callManager.claimMainCallRoute(call.callId, "main_route_placeholder_attached")
            }
            isInCallRoute && currentCallIdArg == call.callId -> {
                if (app.pendingOpenCallUi.value) {
                    app.pendingOpenCallUi.value = false
                }
                app.callManager.claimMainCallRoute(call.callId, "main_route_attached")
            }
            // Navigate to call screen for this call
            else -> {
                val route = Screen.Call.createRoute(
                    call.conversationId,
                    call.callId,
                    call.isVideo,
                    call.isOutgoing,
                    call.contactName ?: "Unknown"
                )
                try {
                    Log.i(
                        TAG,
                        "navigate → CallScreen callId=${call.callId} outgoing=${call.isOutgoing} pendingOpen=$pendingOpenCallUi"
                    )
                    // Claimed before navigating, so the claim stands even if navigate throws.
                    app.callManager.claimMainCallRoute(call.callId, "main_route_navigate")
                    navController.navigate(route) {
                        // Drops every entry above the start destination but keeps the start
                        // destination itself.
                        popUpTo(navController.graph.startDestinationId) {
                            inclusive = false
                        }
                        launchSingleTop = true
                    }
                } catch (e: Exception) {
                    android.util.Log.e("CallUiCoord", "navigate failed: ${e.message}", e)
                } finally {
                    // Clear the flag after handling
                    if (app.pendingOpenCallUi.value) {
                        app.pendingOpenCallUi.value = false
                    }
                }
            }
        }
    }
}
