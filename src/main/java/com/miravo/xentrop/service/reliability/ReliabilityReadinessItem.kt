/*
 * One readiness check result: a code, title, detail text and status.
 */
package com.miravo.xentrop.service.reliability

data class ReliabilityReadinessItem(
    val code: String,
    val title: String,
    val detail: String,
    val status: ReliabilityReadinessStatus
)
