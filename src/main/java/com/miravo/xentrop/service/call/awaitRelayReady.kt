package com.miravo.xentrop.service.call

import kotlinx.coroutines.CompletableDeferred

/**
 * Awaits the relay ready signal.
 */
internal suspend fun awaitRelayReady(
    readyDeferred: CompletableDeferred<RelayReady?>,
): RelayReady? = readyDeferred.await()
