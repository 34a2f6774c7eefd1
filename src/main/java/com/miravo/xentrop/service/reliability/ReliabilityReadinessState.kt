/*
 * Overall snapshot state; unknown items are folded into DEGRADED.
 */
package com.miravo.xentrop.service.reliability

enum class ReliabilityReadinessState {
    READY,
    BLOCKED,
    DEGRADED
}
