/*
 * Records remote call activity and logs a warning each time UDP remote media is observed.
 */
package com.miravo.xentrop.service.call

import android.util.Log

class UdpRemoteMediaObserver internal constructor(
    private val callManager: CallManager
) : () -> Unit {
    override fun invoke() {
        callManager.markRemoteCallActivity()
        Log.w("CallManager", "UDP remote media observed")
    }
}
