package com.miravo.xentrop.call

import com.miravo.xentrop.awaitEnvironmentLoaded
import com.miravo.xentrop.AppTestRunner
import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.crypto.CryptoManager
import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.service.call.AudioRelayEngine
import com.miravo.xentrop.service.call.CallManager
import com.miravo.xentrop.service.call.CallNotificationConstants
import com.miravo.xentrop.service.call.CallRealtimeConnection
import com.miravo.xentrop.stubs.relay.RelayStandIn
import com.miravo.xentrop.ui.IncomingCallActivity
import com.miravo.xentrop.ui.screens.calls.CallsListScreen
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Calls between the app and a second phone through the relay stand-in.
 *
 * The app runs as Robolectric's application (XentropApp with its own CallManager). One JVM holds one
 * XentropApp, so the other phone is built from the app's own classes around a second identity: a
 * CryptoManager on its own prefs file, its own CallRealtimeConnection to the stand-in's call
 * WebSocket and its own AudioRelayEngine; it speaks the call protocol the app's CallSignaling speaks
 * (sealed call_signal payloads through the call server) and joins the call's bridge room.
 */
@RunWith(AppTestRunner::class)
class CallFlowTest {

    /**
     * Only the missed-call test draws UI with it. It is not annotated itself because the rule
     * chain below wraps it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The compose rule's host activity is not in the app's manifest; it is registered first. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // As the outer rule, this runs before the compose rule launches its host activity.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(context.packageManager).addActivityIfNotPresent(
                ComponentName(context, ComponentActivity::class.java)
            )
        }
    }).around(compose)

    private lateinit var relay: RelayStandIn
    private lateinit var app: XentropApp
    private lateinit var peer: CallPeer
    private lateinit var conversationId: String
    /**
     * A getter, so each access reads the app's current CallManager.
     */
    private val calls: CallManager get() = app.callManager
    /**
     * A getter, so the notification shadow is fetched again at each use.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = runBlocking {
        relay = RelayStandIn(0).start()
        app = ApplicationProvider.getApplicationContext()
        // The app's services are used only once its startup work has finished.
        app.initComplete.await()
        awaitEnvironmentLoaded()
        app.relayClient.switchEnvironment(relay.url(), null)
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.USE_FULL_SCREEN_INTENT,
        )
        // Set to true before the call mailbox is connected below.
        app.preferences.setKeepCallsReady(true)
        // Every AudioRecord the app opens reads this tone, so the app's engine has real frames to
        // send.
        ShadowAudioRecord.setSource(ToneSource())

        // The app's public key: the peer uses it to derive the app's mailbox and to seal and open
        // signals. If it is null, setup fails here.
        val appKey = app.cryptoManager.generateIdentity()!!
        // start() must run before addContact, because it assigns the peer's publicKey.
        peer = CallPeer(app, appKey).also { it.start() }
        conversationId = app.messagingService.addContact(peer.publicKey, "Ada").getOrThrow()
        // What the call-readiness services do once an identity exists: listen on the call mailbox.
        app.callRealtimeConnection.connect(app.messagingService.directCrypto.getMyCallMailbox()!!)
        // Setup fails if the app is not on the call server within 10 s.
        assertTrue(app.callRealtimeConnection.awaitRelayReady(timeoutMs = 10_000))
    }

    @After
    fun tearDown() {
        // The peer is stopped first, while the relay is still open, and the tone source is cleared
        // so later tests do not read it.
        peer.stop()
        app.callRealtimeConnection.disconnect()
        relay.close()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun incomingCallRingsIsAnsweredCarriesAudioBothWaysAndEndsWhenThePeerHangsUp() = runBlocking {
        // Random call id, a 32-byte secret and a 32-character capability (a UUID with its four
        // dashes removed).
        val media = PeerMedia()
        // The peer is the caller here, so it sends the offer itself.
        peer.send(media.offer())

        waitUntil { calls.callState.value == CallManager.CallState.INCOMING_RINGING }
        val call = calls.currentCall.value!!
        assertEquals(media.callId, call.callId)
        assertEquals(conversationId, call.conversationId)
        assertFalse(call.isOutgoing)

        // The ring: the incoming-call notification, whose full-screen intent opens IncomingCallActivity.
        waitUntil { notifications.getNotification(CallNotificationConstants.INCOMING_HEADS_UP) != null }
        val incoming = notifications.getNotification(CallNotificationConstants.INCOMING_HEADS_UP)
        assertEquals(XentropApp.CHANNEL_CALLS, incoming.channelId)
        val ringIntent = shadowOf(incoming.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, ringIntent.component?.className)
        // The call finds the phone locked, the case the full-screen intent is for; answering asks
        // the keyguard to go away.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // setup() takes the ring screen through create, start and resume with the intent from the
        // notification.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, ringIntent).setup()
        assertFalse(screen.get().isFinishing)
        assertTrue(calls.isIncomingActivityOwner(media.callId))

        // Answer from the notification's action: it reaches the open screen as a new intent.
        screen.newIntent(actionIntent(incoming, "Answer"))
        // Blocks for up to 20 s until a call_answer arrives, dropping signals of other types on
        // the way.
        val answer = peer.nextSignal("call_answer")
        assertEquals(media.callId, answer.getString("call_id"))
        // peerIsCaller = true because the peer made the offer; this picks the bridge slot and the
        // order of keys in the key derivation.
        peer.joinMedia(media, peerIsCaller = true)

        waitUntil { calls.callState.value == CallManager.CallState.CONNECTED }
        // The heads-up ring is gone by the time the state reads CONNECTED.
        assertNull(notifications.getNotification(CallNotificationConstants.INCOMING_HEADS_UP))
        // The ongoing-call notification follows the state once the connected session is stored.
        waitUntil { notifications.getNotification(CallNotificationConstants.FOREGROUND_SERVICE) != null }
        assertAudioFlowsBothWays()
        // Passes once the app's duration counter has ticked at least once while connected.
        waitUntil { calls.duration.value >= 1 }

        // A remote hangup: the app must clear the call, close the ring screen and drop the ongoing
        // notification.
        peer.send(signal("call_hangup", media.callId))
        waitUntil { calls.currentCall.value == null }
        waitUntil { screen.get().isFinishing }
        assertNull(notifications.getNotification(CallNotificationConstants.FOREGROUND_SERVICE))
        // Polls until the log row exists, because it is written after the call state has been
        // cleared.
        val logged = loggedCall(media.callId)
        assertEquals(CallEntity.STATUS_COMPLETED, logged.status)
        assertEquals(CallEntity.DIRECTION_INCOMING, logged.direction)
    }

    @Test
    fun outgoingCallReachesThePeerConnectsAndLocalHangupEndsBothSides() = runBlocking {
        // startVoiceCall sets OUTGOING_RINGING before it returns, so the next line checks it with
        // no waiting.
        val callId = calls.startVoiceCall(conversationId).getOrThrow()
        assertEquals(CallManager.CallState.OUTGOING_RINGING, calls.callState.value)

        // The offer carries the secret and capability that the peer needs to derive the same media
        // keys and join the same bridge room.
        val offer = peer.nextSignal("call_offer")
        assertEquals(callId, offer.getString("call_id"))
        val media = PeerMedia(
            callId = callId,
            secret = Base64.decode(offer.getString("media_secret"), Base64.NO_WRAP),
            capability = offer.getString("capability"),
        )
        // The peer answers, then joins as callee (peerIsCaller = false).
        peer.send(signal("call_answer", callId))
        peer.joinMedia(media, peerIsCaller = false)

        waitUntil { calls.callState.value == CallManager.CallState.CONNECTED }
        assertAudioFlowsBothWays()
        waitUntil { calls.duration.value >= 1 }

        // A local hangup: the asserts right after it expect currentCall to be cleared before the
        // call returns.
        calls.hangup("test_end_button")
        assertEquals(callId, peer.nextSignal("call_hangup").getString("call_id"))
        assertNull(calls.currentCall.value)
        // Read once with no polling: this test expects the row to exist as soon as hangup has
        // returned.
        val logged = app.database.callDao().getCallById(callId)!!
        assertEquals(CallEntity.STATUS_COMPLETED, logged.status)
        assertEquals(CallEntity.DIRECTION_OUTGOING, logged.direction)
    }

    @Test
    fun unansweredCallIsMissedInTheLogAndNotificationAndListedOnTheCallsTab() = runBlocking {
        val media = PeerMedia()
        peer.send(media.offer())
        waitUntil { calls.callState.value == CallManager.CallState.INCOMING_RINGING }
        // Hanging up while the app still rings is what makes the call a missed one.
        peer.send(signal("call_hangup", media.callId))
        waitUntil { calls.currentCall.value == null }

        waitUntil { notifications.getNotification(CallNotificationConstants.MISSED) != null }
        val missed = notifications.getNotification(CallNotificationConstants.MISSED)
        assertEquals(XentropApp.CHANNEL_MISSED_CALLS, missed.channelId)
        // The missed-call text is the contact name given in addContact.
        assertEquals("Ada", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(notifications.getNotification(CallNotificationConstants.INCOMING_HEADS_UP))
        val logged = loggedCall(media.callId)
        assertEquals(CallEntity.STATUS_MISSED, logged.status)

        // The Calls tab lists it, and a tap calls the contact back.
        var callBack: Pair<String, String>? = null
        // The callback records the clicked pair; only its conversation half is checked below.
        compose.setContent {
            CallsListScreen(onCallClick = { contactId, conversation -> callBack = contactId to conversation }, onNewCallClick = {})
        }
        // The list loads from the database, so this waits up to 10 s for the missed row.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithTextCount("Missed call") > 0
        }
        compose.onNodeWithText("Ada").performClick()
        assertEquals(conversationId, callBack?.second)
    }

    private fun assertAudioFlowsBothWays() {
        // Taken before the wait, so only activity that arrives after this point can satisfy the
        // check.
        val sinceConnected = calls.lastRemoteCallActivityAtMs
        // The peer decrypts the app's Opus frames; the app's engine accepts the peer's, which is
        // the only thing that moves its remote-activity mark once connected (the peer sends no
        // heartbeats).
        waitUntil { peer.framesAccepted.get() >= 10 && calls.lastRemoteCallActivityAtMs > sinceConnected }
    }

    /** The call's log row, which the app saves once an ended call's state has been cleared. */
    private fun loggedCall(callId: String): CallEntity {
        // waitUntil's condition is not a suspend lambda, so each poll blocks on the DAO call.
        waitUntil { runBlocking { app.database.callDao().getCallById(callId) } != null }
        return runBlocking { app.database.callDao().getCallById(callId)!! }
    }

    /**
     * Takes the first action with that title, which throws if none matches, and returns the intent
     * stored in its PendingIntent.
     */
    private fun actionIntent(notification: Notification, title: String): Intent =
        shadowOf(notification.actions.first { it.title.toString() == title }.actionIntent).savedIntent

    /** Polls [condition], letting the main looper run its due work (and delayed work) meanwhile. */
    private fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // A wall-clock deadline; a condition that is already true returns at once.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // Fails only after the condition has been checked again past the deadline.
            assertTrue("condition not met within ${timeoutMs}ms", System.currentTimeMillis() < deadline)
            // Runs main-looper work due within the next 50 ms of its paused clock, then sleeps for
            // real so background threads can move on. At the 20 s default that allows about 400
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    /**
     * Counts matching nodes; it returns 0 rather than failing when none exist.
     */
    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String): Int =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

    private class PeerMedia(
        val callId: String = UUID.randomUUID().toString(),
        val secret: ByteArray = java.security.SecureRandom().let { r -> ByteArray(32).also(r::nextBytes) },
        val capability: String = UUID.randomUUID().toString().replace("-", ""),
    ) {
        // Shaped like the offer the app sends: a base64 secret, a capability and
        // media_crypto_version 2, for an audio-only call.
        fun offer(): JSONObject = signal("call_offer", callId)
            .put("is_video", false)
            .put("media_secret", Base64.encodeToString(secret, Base64.NO_WRAP))
            .put("capability", capability)
            .put("media_crypto_version", 2)
            .put("timestamp", System.currentTimeMillis())
    }

    /**
     * The other phone, from the app's own classes: a second identity, a call-server connection of
     * its own and an audio engine of its own.
     */
    private class CallPeer(private val app: XentropApp, private val appKey: ByteArray) {
        /**
         * Its own prefs name keeps the peer's identity apart from the app's.
         */
        private val crypto = CryptoManager(app, "call_test_peer")
        private val connection = CallRealtimeConnection()
        private val audio = AudioRelayEngine(app)
        /**
         * Filled from the connection's callback and drained by nextSignal on the test thread.
         */
        private val signals = LinkedBlockingQueue<JSONObject>()
        /**
         * The app's call mailbox, derived from the app's key; send() addresses every signal here.
         */
        private lateinit var appMailbox: String
        lateinit var publicKey: ByteArray
        /**
         * Counts only the frames the peer's engine accepts, which is the app-to-peer half of
         * assertAudioFlowsBothWays.
         */
        val framesAccepted = AtomicInteger()

        suspend fun start() {
            publicKey = crypto.generateIdentity()!!
            val directCrypto = app.messagingService.directCrypto
            // Derived with the app's own directCrypto, so it matches the mailbox the app listens
            // on.
            appMailbox = directCrypto.deriveCallMailbox(appKey)!!
            // Opens each sealed payload with the app's key. Payloads that do not decrypt, or that
            // have no "signal" object, are dropped.
            connection.onCallSignal = { _, data ->
                crypto.directDecrypt(appKey, Base64.decode(data, Base64.NO_WRAP))
                    ?.let { JSONObject(String(it, Charsets.UTF_8)).optJSONObject("signal") }
                    ?.let { signals.add(it) }
            }
            // A frame counts only when onRemoteAudio returns true.
            connection.onBinaryAudio = { frame -> if (audio.onRemoteAudio(frame)) framesAccepted.incrementAndGet() }
            // The peer listens on the mailbox derived from its own key, which is where the app
            // sends signals for this contact.
            connection.connect(directCrypto.deriveCallMailbox(publicKey)!!)
            check(connection.awaitRelayReady(timeoutMs = 10_000)) { "peer not on the call server" }
        }

        suspend fun send(signal: JSONObject) {
            // The same envelope that onCallSignal unpacks on the other side: a type, the inner
            // signal and a timestamp.
            val payload = JSONObject()
                .put("type", "call_signal")
                .put("signal", signal)
                .put("timestamp", System.currentTimeMillis())
            val sealed = crypto.directEncrypt(appKey, payload.toString().toByteArray(Charsets.UTF_8))!!
            // send() returning false fails the test at once.
            check(connection.send(appMailbox, Base64.encodeToString(sealed, Base64.NO_WRAP))) { "signal not sent" }
        }

        /** The next signal of [type], skipping others (a critical signal may also arrive twice). */
        fun nextSignal(type: String): JSONObject {
            // One 20 s budget for the whole search, however many other signals arrive.
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                val left = deadline - System.currentTimeMillis()
                check(left > 0) { "no $type from the app" }
                // On timeout poll returns null, and the next round's check then fails.
                val next = signals.poll(left, TimeUnit.MILLISECONDS) ?: continue
                // Signals of other types are discarded, not queued again, so a skipped signal
                // cannot be read later.
                if (next.optString("type") == type) return next
            }
        }

        suspend fun joinMedia(media: PeerMedia, peerIsCaller: Boolean) {
            val ready = CompletableDeferred<Unit>()
            // Set before the join is sent so that the ready event for this call cannot be missed;
            // events for other calls are ignored.
            connection.onRelayReady = { id, _, _ -> if (id == media.callId) ready.complete(Unit) }
            val slot = connection.callEndpointSlot(media.callId, media.capability, peerIsCaller)
            check(connection.sendBridgeJoin(media.callId, media.capability, slot)) { "bridge join not sent" }
            withTimeout(10_000) { ready.await() }
            // The caller's key always goes first: (peer, app) when the peer called, (app, peer)
            // when the app did, so both sides get the same keys.
            val keys = crypto.deriveCallMediaKeys(
                media.secret,
                media.callId,
                if (peerIsCaller) publicKey else appKey,
                if (peerIsCaller) appKey else publicKey,
            )!!
            // Encrypted outgoing frames go to the bridge as binary messages.
            audio.onEncryptedFrame = { frame -> connection.sendBinaryAudio(frame) }
            audio.start(keys.audioSendKey(peerIsCaller), keys.audioReceiveKey(peerIsCaller), 2)
        }

        fun stop() {
            // Audio stops before the connection it sends through is closed.
            audio.stop()
            connection.disconnect()
        }
    }

    /** A microphone that speaks a 440 Hz tone in real time: 20 ms of samples every 20 ms. */
    private class ToneSource : ShadowAudioRecord.AudioRecordSource {
        /**
         * Kept between reads so the tone stays continuous across buffers.
         */
        private var phase = 0.0
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Sleeps for as long as the buffer lasts at 48 kHz: 960 shorts give 960 × 1000 / 48000
            // = 20 ms.
            Thread.sleep(sizeInShorts * 1000L / 48_000)
            for (i in 0 until sizeInShorts) {
                // An amplitude of 8000, well inside the 16-bit range.
                audioData[offsetInShorts + i] = (8000 * sin(phase)).toInt().toShort()
                // Each sample adds 2π × 440 / 48000, about 0.0576 radians.
                phase += 2 * Math.PI * 440 / 48_000
            }
            // Always fills the whole request.
            return sizeInShorts
        }
    }

    private companion object {
        /**
         * Builds the bare signal that PeerMedia.offer and the tests extend; private, but reachable
         * from the nested classes.
         */
        fun signal(type: String, callId: String): JSONObject =
            JSONObject().put("type", type).put("call_id", callId)
    }
}
