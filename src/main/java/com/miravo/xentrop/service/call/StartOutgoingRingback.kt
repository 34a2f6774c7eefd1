/*
 * Plays a repeating ringback tone on the voice-call stream for one outgoing call and logs its
 * start and any failure to the wakeup ledger. It loops while the coroutine is active, the state is
 * outgoing ringing and this call is current; the shared generator field is stopped, released and
 * cleared on every exit.
 */
package com.miravo.xentrop.service.call

import android.media.AudioManager
import android.media.ToneGenerator
import com.miravo.xentrop.service.reliability.WakeupLedger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Start outgoing ringback tone. */
internal suspend fun CallManager.startOutgoingRingback(info: CallManager.CallInfo) {
        app.wakeupLedger.record(
            category = "call",
            source = "ringtone",
            event = "outgoing_ringback_started",
            status = "started",
            callId = info.callId,
            conversationId = info.conversationId
        )
        try {
            try {
                outgoingRingbackTone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
                while (kotlinx.coroutines.currentCoroutineContext().isActive &&
                    _callState.value == CallManager.CallState.OUTGOING_RINGING &&
                    _currentCall.value?.callId == info.callId
                ) {
                    // The tone runs 1.8 s inside each 4 s cycle, leaving about 2.2 s silent.
                    outgoingRingbackTone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1800)
                    delay(4_000)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of being logged as a
                // failure.
                throw e
            } catch (e: Exception) {
                app.wakeupLedger.record(
                    category = "call",
                    source = "ringtone",
                    event = "outgoing_ringback_failed",
                    status = "failed",
                    reason = "outgoing_ringback_failed",
                    callId = info.callId,
                    conversationId = info.conversationId,
                    details = WakeupLedger.details("error" to e.message)
                )
            }
        } finally {
            // Guarded separately so a failing stop still lets release and clearing run.
            runCatching { outgoingRingbackTone?.stopTone() }
            runCatching { outgoingRingbackTone?.release() }
            outgoingRingbackTone = null
        }
    }
