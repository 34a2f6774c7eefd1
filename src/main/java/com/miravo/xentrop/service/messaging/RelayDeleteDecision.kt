package com.miravo.xentrop.service.messaging

// Whether a relay blob is deleted after it has been consumed or kept for a retry.
enum class RelayDeleteDecision {
    DeleteAfterConsume,
    /**
     * Leaves the blob on the relay so a later attempt can read it.
     */
    KeepForRetry
}
