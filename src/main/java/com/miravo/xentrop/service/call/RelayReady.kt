/*
 * Holds a relay participant id together with its UDP token.
 */
package com.miravo.xentrop.service.call

data class RelayReady(
    val participantId: Long,
    val udpToken: String,
)
