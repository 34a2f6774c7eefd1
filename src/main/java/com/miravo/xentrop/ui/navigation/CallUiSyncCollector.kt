/*
 * Turns combined call values into navigation changes: each emitted Pair is unpacked and handed,
 * with the nav controller and app, to CallUiCoordinator.sync. The extension collectCallNavigation
 * runs that same path for one value without a flow.
 */
package com.miravo.xentrop.ui.navigation

import androidx.navigation.NavHostController

import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.call.CallManager

import kotlinx.coroutines.flow.FlowCollector

private class CallUiSyncCollector(
    private val navController: NavHostController,
    private val app: XentropApp
) : FlowCollector<Pair<Triple<CallManager.CallInfo?, CallManager.CallState, Boolean>, CallManager.CallUiOwner?>> {

    override suspend fun emit(
        value: Pair<Triple<CallManager.CallInfo?, CallManager.CallState, Boolean>, CallManager.CallUiOwner?>
    ) {
        // Destructures the Triple into info, state and flag, the call arguments sync takes
        // alongside controller and app.
        val (info, state, flag) = value.first
        CallUiCoordinator.sync(navController, app, info, state, flag)
    }
}

/** Brings the navigation in line with one combined call value, as the collector does for each. */
internal suspend fun NavHostController.collectCallNavigation(
    context: XentropApp,
    callState: Pair<Triple<CallManager.CallInfo?, CallManager.CallState, Boolean>, CallManager.CallUiOwner?>,
) = CallUiSyncCollector(this, context).emit(callState)
