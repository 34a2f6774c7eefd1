/*
 * Overall result of one readiness run; the counts are recomputed from items on every access.
 */
package com.miravo.xentrop.service.reliability

data class ReliabilityReadinessSnapshot(
    val state: ReliabilityReadinessState,
    val summary: String,
    val items: List<ReliabilityReadinessItem>
) {
    val blockedCount: Int get() = items.count { it.status == ReliabilityReadinessStatus.BLOCKED }
    val degradedCount: Int get() = items.count { it.status == ReliabilityReadinessStatus.DEGRADED }
}
