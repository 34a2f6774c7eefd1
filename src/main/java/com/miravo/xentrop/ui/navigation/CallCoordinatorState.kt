/*
 * Packs four call values into the Pair of a Triple and owner that CallUiSyncCollector reads; its
 * suspend four-argument shape fits a four-flow combine transform.
 */
package com.miravo.xentrop.ui.navigation

import com.miravo.xentrop.service.call.CallManager

import kotlin.Pair
import kotlin.Triple

internal object CallCoordinatorState : suspend (CallManager.CallInfo?, CallManager.CallState, Boolean, CallManager.CallUiOwner?) -> Pair<Triple<CallManager.CallInfo?, CallManager.CallState, Boolean>, CallManager.CallUiOwner?> {
    /**
     * Example: (info, state, true, owner) becomes Pair(Triple(info, state, true), owner).
     */
    override suspend fun invoke(
        info: CallManager.CallInfo?, state: CallManager.CallState,
        flag: Boolean, owner: CallManager.CallUiOwner?
    ) = Triple(info, state, flag) to owner
}
