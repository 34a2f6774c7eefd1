/*
 * Restarts message delivery work in a fixed order: messaging pipeline, outbox drain, sync trigger,
 * media retries, then avatar refresh tagged network_available.
 */
package com.miravo.xentrop

import com.miravo.xentrop.service.MessageSyncWorker

suspend fun startRobustnessServicesWork(app: XentropApp) {
    app.ensureForegroundMessagingPipeline()
    app.messagingService.outboxManager.drainOutbox()
    MessageSyncWorker.triggerNow(app)
    app.messagingService.retryAllPendingMedia()
    app.refreshMissingContactAvatarsBestEffort("network_available")
}
