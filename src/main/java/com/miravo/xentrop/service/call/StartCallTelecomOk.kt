package com.miravo.xentrop.service.call

/** Register outgoing call with Telecom. */
internal suspend fun startCallTelecomOk(
    manager: CallManager,
    callId: String,
    isVideo: Boolean
): Boolean = manager.registerOutgoingWithTelecom(callId, isVideo)
