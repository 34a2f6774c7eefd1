/*
 * Passes the call manager's stale signal cleanup to its signaling component.
 */
package com.miravo.xentrop.service.call

suspend fun CallManager.clearStaleSignals() {
    signaling.cleanupStaleSignals()
}
