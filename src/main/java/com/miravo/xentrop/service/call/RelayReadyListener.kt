/*
 * Completes the deferred with the server media id and UDP token for this call only. Later matching
 * events cannot replace the first result.
 */
package com.miravo.xentrop.service.call

import kotlinx.coroutines.CompletableDeferred

class RelayReadyListener internal constructor(
    private val callId: String,
    private val readyDeferred: CompletableDeferred<RelayReady?>
) : (String, Long, String) -> Unit {
    override fun invoke(cid: String, serverMediaId: Long, udpToken: String) {
        if (cid == callId) {
            readyDeferred.complete(RelayReady(serverMediaId, udpToken))
        }
    }
}
