package com.miravo.xentrop.service.call

/**
 * Normalized network-quality band of a call.
 */
enum class CallNetworkQuality {
    /**
     * GOOD, FAIR and POOR are declared from best to worst.
     */
    UNKNOWN,
    GOOD,
    FAIR,
    POOR,
}
