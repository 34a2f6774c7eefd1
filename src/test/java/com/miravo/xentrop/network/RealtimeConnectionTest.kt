/*
 * Exercises the realtime WebSocket classes against a RelayStandIn started for each test. Setup
 * stores the relay's URL as the app's environment, waits for it to load and switches the shared
 * relay client to it, so RealtimeConnection and CallRealtimeConnection, built with no arguments,
 * reach that relay. One test stores a blob through RelayClient and waits for the connection's
 * onNewBlob; the other passes a signal and an audio frame between two call connections.
 */
package com.miravo.xentrop.network

import com.miravo.xentrop.awaitEnvironmentLoaded
import com.miravo.xentrop.AppTestRunner
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.RealtimeConnection
import com.miravo.xentrop.service.call.CallRealtimeConnection
import com.miravo.xentrop.stubs.relay.RelayStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The realtime WebSockets against the relay stand-in, reached through the app's relay setting. */
@RunWith(AppTestRunner::class)
class RealtimeConnectionTest {
    private lateinit var relay: RelayStandIn
    private lateinit var app: XentropApp

    @Before
    fun startRelay() = runBlocking {
        relay = RelayStandIn(0).start()
        app = ApplicationProvider.getApplicationContext()
        app.preferences.setEnvironment(url = relay.url(), name = "Relay stand-in", certPin = null)
        awaitEnvironmentLoaded()
        app.relayClient.switchEnvironment(relay.url(), null)
    }

    @After
    fun stopRelay() = relay.close()

    @Test
    fun blobLandingForThisRelayIdWakesTheConnection() = runBlocking {
        // Set before connect, since the blob that should wake this connection is stored under this
        // same relay id afterwards.
        app.preferences.setRelayId("relay-wake")
        val wakeUp = CompletableDeferred<Unit>()
        // Completing an already completed CompletableDeferred just returns false, so several wakes
        // do no harm.
        val connection = RealtimeConnection().apply { onNewBlob = { wakeUp.complete(Unit) } }
        connection.connect()
        // Storing waits for CONNECTED, so the blob cannot land before the socket is open.
        withTimeout(10_000) { connection.connectionState.first { it == RealtimeConnection.ConnectionState.CONNECTED } }

        RelayClient(app).storeBlob("inbox-wake", byteArrayOf(9), relayId = "relay-wake").getOrThrow()

        withTimeout(10_000) { wakeUp.await() }
        connection.disconnect()
    }

    @Test
    fun callSignalsAndAudioFramesReachThePeer() = runBlocking {
        // Queues let the test thread wait for the callbacks: poll waits up to ten seconds and
        // returns null on timeout, which the equality checks then reject.
        val signals = LinkedBlockingQueue<Pair<String, String>>()
        val audio = LinkedBlockingQueue<ByteArray>()
        val caller = CallRealtimeConnection()
        val callee = CallRealtimeConnection().apply {
            onCallSignal = { from, data -> signals.add(from to data) }
            onBinaryAudio = { audio.add(it) }
        }
        caller.connect("call-mailbox-caller")
        callee.connect("call-mailbox-callee")
        // && short-circuits: if the caller is not ready in time, the callee is never waited on.
        assertTrue(caller.awaitRelayReady(10_000) && callee.awaitRelayReady(10_000))

        // The signal is addressed by the callee's mailbox name and arrives tagged with the
        // caller's.
        assertTrue(caller.send("call-mailbox-callee", "c2lnbmFs"))
        assertEquals("call-mailbox-caller" to "c2lnbmFs", signals.poll(10, TimeUnit.SECONDS))
        assertTrue(caller.sendBinaryAudio(byteArrayOf(7, 8, 9)))
        assertArrayEquals(byteArrayOf(7, 8, 9), audio.poll(10, TimeUnit.SECONDS))
        caller.disconnect()
        callee.disconnect()
    }
}
