/*
 * Per-item status; UNKNOWN marks a setting the checker could not read.
 */
package com.miravo.xentrop.service.reliability

enum class ReliabilityReadinessStatus {
    READY,
    BLOCKED,
    DEGRADED,
    UNKNOWN
}
