/*
 * One decoded environment record, with the relay's host derived on each read.
 */
package com.miravo.xentrop.service

import java.net.URI

data class EnvironmentPayload(
    val version: Int,
    val relay: String,
    val name: String,
    val pin: String?,
    val issuedAt: Long,
    val expiresAt: Long,
    val sig: String,
) {
    val relayHost: String
        get() = try {
            URI(relay).host ?: relay
        } catch (_: Exception) {
            relay
        }
}
