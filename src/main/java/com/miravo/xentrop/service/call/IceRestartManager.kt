/*
 * Restarts ICE on the call's WebRTC engine when the network type changes during a connected or
 * reconnecting call. startMonitoring runs one collector over the app's network type flow and
 * remembers the last type; stopMonitoring cancels it and forgets that type.
 */
package com.miravo.xentrop.service.call

import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.NetworkType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class IceRestartManager(
    private val callManager: CallManager,
    private val scope: CoroutineScope,
) {
    private var lastNetworkType: NetworkType? = null
    private var monitorJob: Job? = null

    fun startMonitoring() {
        stopMonitoring()
        monitorJob = scope.launch {
            XentropApp.instance.networkObserver.networkType.collectLatest { type ->
                val state = callManager.callState.value
                // Outside these states the type is only recorded, so a change before connecting
                // never triggers a later restart.
                if (state != CallManager.CallState.CONNECTED &&
                    state != CallManager.CallState.RECONNECTING
                ) {
                    lastNetworkType = type
                    return@collectLatest
                }

                val previous = lastNetworkType
                lastNetworkType = type
                // A null previous marks the first emission since monitoring began, which only
                // seeds lastNetworkType.
                if (previous != null && previous != type) {
                    Log.i(TAG, "Network changed ($previous → $type) — restarting ICE")
                    callManager.webRtcEngine.restartIce()
                }
            }
        }
    }

    fun stopMonitoring() {
        monitorJob?.cancel()
        monitorJob = null
        lastNetworkType = null
    }

    companion object {
        private const val TAG = "IceRestartMgr"
    }
}
