package com.miravo.xentrop.service.call

import android.content.Context
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Base64
import android.util.Log
import android.view.Surface
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.crypto.CryptoManager
import com.miravo.xentrop.data.entity.CallSessionEntity
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.service.reliability.WakeupLedger
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * Owns the one call the app can have at a time: its state, its media and its presentation.
 *
 * Signals go out through [CallSignaling] and arrive in [processSignal]. Media runs through the call
 * server's bridge: both peers join the call's room with the capability the caller put in the offer,
 * and [AudioRelayEngine] carries Opus audio encrypted with keys derived from the offer's root secret
 * over the call WebSocket, or over UDP where the server offers it.
 */
class CallManager(val app: XentropApp) {

    companion object {
        private const val TAG = "CallManager"
        private const val RING_TIMEOUT_MS = 45_000L
        private const val RELAY_CONNECT_TIMEOUT_MS = 10_000L
        private const val RELAY_READY_TIMEOUT_MS = 10_000L
        private const val TELECOM_SHOW_UI_WAIT_MS = 1_500L
        private const val UI_HIDE_TERMINAL_GRACE_MS = 3_000L
        private const val PROXIMITY_WAKE_LOCK_TIMEOUT_MS = 30 * 60_000L
        private const val MEDIA_CRYPTO_VERSION = 2
        private const val MAX_REMEMBERED_CALL_IDS = 64
    }

    enum class CallState {
        IDLE,
        OUTGOING_RINGING,
        INCOMING_RINGING,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        ENDED,
    }

    /**
     * Where the call's audio travels. WS_ONLY is a call whose server offers no UDP; the UDP states
     * move from registering through probing to primary, and any UDP trouble drops to WS_FALLBACK.
     */
    enum class MediaPathState {
        IDLE,
        WS_ONLY,
        UDP_REGISTERING,
        DUAL_PROBING,
        UDP_PRIMARY,
        WS_FALLBACK,
    }

    data class CallInfo(
        val callId: String,
        val conversationId: String,
        val contactId: String,
        val contactName: String?,
        val isVideo: Boolean,
        val isOutgoing: Boolean,
    )

    /** The one surface that shows the call: the incoming-call activity or the main call route. */
    data class CallUiOwner(
        val callId: String,
        val surface: Surface,
        val reason: String,
    ) {
        enum class Surface { INCOMING_ACTIVITY, MAIN_ROUTE }
    }

    enum class AnswerResult {
        ACCEPTED,
        ALREADY_ANSWERED,
        NO_RINGING_CALL,
        SEND_FAILED,
    }

    /** Media material of the current call, agreed in the offer. */
    private class MediaSession(
        val callId: String,
        val rootSecret: ByteArray,
        val capability: String,
        val cryptoVersion: Int,
    ) {
        var keys: CryptoManager.CallMediaKeys? = null
        var audioStarted = false
    }

    val context: Context get() = app
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val _callState = MutableStateFlow(CallState.IDLE)
    val callState: StateFlow<CallState> = _callState.asStateFlow()

    internal val _currentCall = MutableStateFlow<CallInfo?>(null)
    val currentCall: StateFlow<CallInfo?> = _currentCall.asStateFlow()

    internal val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeakerOn = MutableStateFlow(false)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    private val _isVideoEnabled = MutableStateFlow(false)
    val isVideoEnabled: StateFlow<Boolean> = _isVideoEnabled.asStateFlow()

    internal val _callNetworkQuality = MutableStateFlow(CallNetworkQuality.UNKNOWN)
    val callNetworkQuality: StateFlow<CallNetworkQuality> = _callNetworkQuality.asStateFlow()

    private val _callUiOwner = MutableStateFlow<CallUiOwner?>(null)
    val callUiOwner: StateFlow<CallUiOwner?> = _callUiOwner.asStateFlow()

    val audioRelayEngine = AudioRelayEngine(app)
    val videoRelayEngine = VideoRelayEngine(app)
    val udpTransport = UdpAudioTransport()
    val webRtcEngine = WebRtcEngine()
    val signaling = CallSignaling()
    val notificationManager = CallNotificationManager(app)
    val presentationController = CallPresentationController(app)
    val callHistory = CallHistoryManager()
    private val audioRouter = CallAudioRouter(app)
    val audioDevice: StateFlow<CallAudioRouter.AudioDevice> = audioRouter.device
    private val iceRestartManager = IceRestartManager(this, scope)

    @Volatile var connectedAtMs = 0L
    @Volatile var lastRemoteCallActivityAtMs = 0L
    var lastPacketsLost = 0L
    var lastPacketsReceived = 0L
    var degradedSince: Long? = null
    var hasTriedDirectFallback = false
    var currentTransportType = PeerConnection.IceTransportsType.RELAY
    @Volatile var telecomDisconnectReason = DisconnectCause.LOCAL
    @Volatile var useRelay = true
    @Volatile var relayRejoinRequired = false
    var outgoingRingbackTone: ToneGenerator? = null
    val isEndingCall = AtomicBoolean(false)
    private val alertMutex = Mutex()

    @Volatile private var _mediaPathState = MediaPathState.IDLE
    val mediaPathState: MediaPathState get() = _mediaPathState

    @Volatile private var media: MediaSession? = null
    private val rejoinInFlight = AtomicBoolean(false)
    private val handledCallIds = LinkedHashSet<String>()

    @Volatile private var presentedCallId: String? = null
    @Volatile private var incomingNotificationOwnerCallId: String? = null
    @Volatile private var callUiVisible = false
    @Volatile private var callUiHiddenAtMs = 0L
    @Volatile private var pendingAutoAccept = false
    @Volatile private var onIncomingCall: ((CallInfo) -> Unit)? = null
    private var proximityWakeLock: PowerManager.WakeLock? = null

    private var ringTimeoutJob: Job? = null
    private var ringbackJob: Job? = null
    private var connectingTimeoutJob: Job? = null
    private var telecomUiFallbackJob: Job? = null
    private var durationJob: Job? = null
    private var livenessJob: Job? = null
    private var qualityJob: Job? = null
    private var reconnectJob: Job? = null
    private var recoveryJob: Job? = null
    private var wakeLockJob: Job? = null

    init {
        scope.launch { CallStateMonitor(this@CallManager)() }
    }

    // ── Placing a call ──────────────────────────────────────────────

    suspend fun placeCall(conversation: ConversationEntity, withVideo: Boolean): Result<String> =
        if (withVideo) startVideoCall(conversation.id) else startVoiceCall(conversation.id)

    suspend fun startVoiceCall(conversationId: String): Result<String> = startCall(conversationId, isVideo = false)

    suspend fun startVideoCall(conversationId: String): Result<String> = startCall(conversationId, isVideo = true)

    private suspend fun startCall(conversationId: String, isVideo: Boolean): Result<String> {
        if (_currentCall.value != null || isEndingCall.get()) {
            return Result.failure(IllegalStateException("Another call is active"))
        }
        val conversation = app.database.conversationDao().getConversation(conversationId)
            ?: return Result.failure(IllegalArgumentException("Conversation not found"))
        val contactId = conversation.contactId
        if (conversation.isSavedMessages || contactId == null) {
            return Result.failure(IllegalArgumentException("Conversation has no contact to call"))
        }
        val contact = app.database.contactDao().getContact(contactId)
        val info = CallInfo(
            callId = UUID.randomUUID().toString(),
            conversationId = conversationId,
            contactId = contactId,
            contactName = contact?.displayName,
            isVideo = isVideo,
            isOutgoing = true,
        )
        val session = MediaSession(
            callId = info.callId,
            rootSecret = app.cryptoManager.randomBytes(32),
            capability = app.cryptoManager.randomBytes(32).joinToString("") { "%02x".format(it.toInt() and 0xff) },
            cryptoVersion = MEDIA_CRYPTO_VERSION,
        )
        media = session
        telecomDisconnectReason = DisconnectCause.LOCAL
        _currentCall.value = info
        _callState.value = CallState.OUTGOING_RINGING
        rememberCallId(info.callId)
        app.database.callSessionDao().upsert(
            CallSessionEntity(
                callId = info.callId,
                conversationId = conversationId,
                contactId = contactId,
                contactName = info.contactName,
                direction = CallSessionEntity.DIRECTION_OUTGOING,
                isVideo = isVideo,
                state = CallSessionEntity.STATE_RINGING_PREPARING,
            )
        )
        recordCallEvent("outgoing_call_started", "started", info)

        if (!signaling.prepareForCall(conversationId)) {
            terminateUnrecoverableCall(info, "call_crypto_unavailable")
            return Result.failure(IllegalStateException("Call crypto not available"))
        }
        startForegroundService(info)
        if (startCallTelecomOk(this, info.callId, isVideo)) {
            app.database.callSessionDao().markTelecomRegistered(info.callId)
        }
        notificationManager.showOngoingCallNotification(info, connected = false)

        val offer = JSONObject().apply {
            put("type", CallSignaling.SIGNAL_OFFER)
            put("call_id", info.callId)
            put("is_video", isVideo)
            put("media_secret", Base64.encodeToString(session.rootSecret, Base64.NO_WRAP))
            put("capability", session.capability)
            put("media_crypto_version", session.cryptoVersion)
            put("timestamp", System.currentTimeMillis())
        }
        val sent = signaling.sendCritical(offer)
        if (sent.isFailure) {
            terminateUnrecoverableCall(info, "offer_send_failed")
            return Result.failure(sent.exceptionOrNull() ?: IllegalStateException("Offer not sent"))
        }
        // The call may already have been answered or ended while the offer went out.
        if (_currentCall.value?.callId == info.callId && _callState.value == CallState.OUTGOING_RINGING) {
            ringbackJob = scope.launch { startOutgoingRingback(info) }
            ringTimeoutJob = scope.launch { runRingTimeout(this@CallManager) }
        }
        return Result.success(info.callId)
    }

    internal suspend fun registerOutgoingWithTelecom(callId: String, isVideo: Boolean): Boolean {
        if (!PhoneAccountManager.readiness(app).ready) return false
        val telecom = app.getSystemService(TelecomManager::class.java) ?: return false
        return try {
            val callExtras = Bundle().apply { putString("call_id", callId) }
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountManager.buildHandle(app))
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras)
                putInt(
                    TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                    if (isVideo) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
                )
            }
            telecom.placeCall(Uri.fromParts("sip", callId, null), extras)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Telecom placeCall failed: ${e.message}")
            false
        }
    }

    private fun registerIncomingWithTelecom(call: CallInfo): Boolean {
        if (!PhoneAccountManager.readiness(app).ready) return false
        val telecom = app.getSystemService(TelecomManager::class.java) ?: return false
        return try {
            val extras = Bundle().apply {
                putBundle(
                    TelecomManager.EXTRA_INCOMING_CALL_EXTRAS,
                    Bundle().apply { putString("call_id", call.callId) }
                )
            }
            telecom.addNewIncomingCall(PhoneAccountManager.buildHandle(app), extras)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Telecom addNewIncomingCall failed: ${e.message}")
            false
        }
    }

    // ── Signals from the peer ───────────────────────────────────────

    /** Handles one decrypted call signal that arrived in [conversationId]. */
    suspend fun processSignal(conversationId: String, signal: JSONObject) {
        val type = signal.optString("type")
        val callId = signal.optString("call_id")
        if (callId.isEmpty()) return
        if (type == CallSignaling.SIGNAL_OFFER) {
            handleOffer(conversationId, signal)
            return
        }
        val current = _currentCall.value
        // Signals for another call, or from another conversation than the call's, are stale.
        if (current == null || current.callId != callId || current.conversationId != conversationId) return
        runCatching { app.database.callSessionDao().markSignal(callId) }
        when (type) {
            CallSignaling.SIGNAL_ANSWER -> handleAnswer(current)
            CallSignaling.SIGNAL_HANGUP, CallSignaling.SIGNAL_REJECT, CallSignaling.SIGNAL_BUSY ->
                handleRemoteEnd(current, type)
            CallSignaling.SIGNAL_HEARTBEAT -> markRemoteCallActivity()
            else -> Log.d(TAG, "Ignoring call signal $type")
        }
    }

    private suspend fun handleOffer(conversationId: String, offer: JSONObject) {
        val callId = offer.optString("call_id")
        // The offer arrives over the call server and again through the outbox; only the first
        // copy counts, and an offer for a call already seen never rings again.
        if (!rememberCallId(callId)) return
        if (app.database.callSessionDao().get(callId) != null) return
        ringIncoming(conversationId, offer)
    }

    private suspend fun ringIncoming(conversationId: String, offer: JSONObject) {
        val callId = offer.optString("call_id")
        val conversation = app.database.conversationDao().getConversation(conversationId) ?: return
        val contactId = conversation.contactId ?: return
        val contact = app.database.contactDao().getContact(contactId)
        val now = System.currentTimeMillis()
        val sentAt = offer.optLong("timestamp", now)
        val info = CallInfo(
            callId = callId,
            conversationId = conversationId,
            contactId = contactId,
            contactName = contact?.displayName,
            isVideo = offer.optBoolean("is_video", false),
            isOutgoing = false,
        )

        // An offer that has already rung out on the caller's side is only logged as missed.
        if (now - sentAt >= RING_TIMEOUT_MS) {
            recordMissedWithoutRinging(info, sentAt, "offer_expired")
            return
        }
        if (_currentCall.value != null || isEndingCall.get()) {
            sendBusy(conversationId, callId)
            recordMissedWithoutRinging(info, now, "busy_with_other_call")
            return
        }
        val secret = offer.optString("media_secret").takeIf { it.isNotEmpty() }?.let {
            runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull()
        }
        val capability = offer.optString("capability")
        if (secret == null || secret.size != 32 || capability.isEmpty()) {
            Log.w(TAG, "Offer without media material ignored")
            return
        }
        media = MediaSession(callId, secret, capability, offer.optInt("media_crypto_version", 1))
        telecomDisconnectReason = DisconnectCause.LOCAL
        app.database.callSessionDao().upsert(
            CallSessionEntity(
                callId = callId,
                conversationId = conversationId,
                contactId = contactId,
                contactName = info.contactName,
                direction = CallSessionEntity.DIRECTION_INCOMING,
                isVideo = info.isVideo,
                state = CallSessionEntity.STATE_INCOMING_OFFER_RECEIVED,
                offerSignalJson = offer.toString(),
                offerReceivedAt = now,
                ringExpiresAt = sentAt + RING_TIMEOUT_MS,
            )
        )
        _currentCall.value = info
        _callState.value = CallState.INCOMING_RINGING
        recordCallEvent("incoming_offer_received", "started", info)

        if (!signaling.prepareForCall(conversationId)) {
            Log.w(TAG, "Call crypto not prepared for incoming call; answer will fail")
        }
        // The caller may have hung up while this side got ready.
        if (_currentCall.value?.callId != callId) return
        ringTimeoutJob = scope.launch { runRingTimeout(this@CallManager) }
        startForegroundService(info)
        app.database.callSessionDao().updateState(callId, CallSessionEntity.STATE_RINGING_PREPARING)

        if (registerIncomingWithTelecom(info)) {
            app.database.callSessionDao().markTelecomRegistered(callId)
            // Telecom normally asks for the UI through onShowIncomingCallUi; without that request
            // the call is presented on its own after a short wait.
            telecomUiFallbackJob = scope.launch {
                delay(TELECOM_SHOW_UI_WAIT_MS)
                presentIncoming(info, telecomRegistered = true, telecomShowUi = false)
            }
        } else {
            presentIncoming(info, telecomRegistered = false, telecomShowUi = false)
        }
        onIncomingCall?.invoke(info)
        if (pendingAutoAccept) acceptCall(origin = "pending_auto_accept")
    }

    private suspend fun presentIncoming(call: CallInfo, telecomRegistered: Boolean, telecomShowUi: Boolean) {
        synchronized(this) {
            if (presentedCallId == call.callId) return
            if (_currentCall.value?.callId != call.callId || _callState.value != CallState.INCOMING_RINGING) return
            presentedCallId = call.callId
        }
        telecomUiFallbackJob?.cancel()
        val session = app.database.callSessionDao().get(call.callId) ?: return
        val avatarPath = runCatching { app.contactAvatarService.getCachedAvatarPath(call.contactId) }.getOrNull()
        // Signals run concurrently: the alert goes up under the lock that answering and endCall clear
        // alerts under, and only while the call still rings, so nothing is left ringing after them.
        alertMutex.withLock {
            if (isEndingCall.get() || _currentCall.value?.callId != call.callId || _callState.value != CallState.INCOMING_RINGING) return
            notificationManager.showIncomingCallNotification(
                contactName = call.contactName ?: "Unknown",
                isVideo = call.isVideo,
                avatarPath = avatarPath,
                callId = call.callId
            )
            presentationController.present(session, avatarPath, telecomRegistered, telecomShowUi)
        }
    }

    private suspend fun handleAnswer(call: CallInfo) {
        if (!call.isOutgoing) return
        // A second copy of the answer finds the state already moved on.
        if (!_callState.compareAndSet(CallState.OUTGOING_RINGING, CallState.CONNECTING)) return
        ringTimeoutJob?.cancel()
        ringbackJob?.cancel()
        app.database.callSessionDao().updateState(call.callId, CallSessionEntity.STATE_ANSWERING)
        recordCallEvent("outgoing_call_answered", "succeeded", call)
        startConnecting(call)
    }

    private suspend fun handleRemoteEnd(call: CallInfo, type: String) {
        ringTimeoutJob?.cancel()
        val dao = app.database.callSessionDao()
        if (!call.isOutgoing && _callState.value == CallState.INCOMING_RINGING) {
            // The caller gave up before this side answered: a missed call.
            telecomDisconnectReason = DisconnectCause.MISSED
            dao.markTerminal(call.callId, CallSessionEntity.STATE_MISSED_EXPIRED, "remote_$type")
            presentationController.stopAlert(call.callId, call.conversationId, "remote_cancel")
            presentationController.showMissedCall(call.contactName ?: "Unknown")
        } else {
            telecomDisconnectReason = when (type) {
                CallSignaling.SIGNAL_BUSY -> DisconnectCause.BUSY
                else -> DisconnectCause.REMOTE
            }
            dao.markTerminal(call.callId, CallSessionEntity.STATE_ENDED_REMOTE, "remote_$type")
        }
        recordCallEvent("call_ended_by_peer", "succeeded", call, reasonCode = type)
        endCall()
    }

    private suspend fun sendBusy(conversationId: String, callId: String) {
        // A separate signaling instance keeps the active call's cached keys untouched.
        val busySignaling = CallSignaling()
        if (busySignaling.prepareForCall(conversationId)) {
            busySignaling.sendCritical(
                JSONObject().apply {
                    put("type", CallSignaling.SIGNAL_BUSY)
                    put("call_id", callId)
                }
            )
        }
    }

    private suspend fun recordMissedWithoutRinging(call: CallInfo, atMs: Long, reason: String) {
        callHistory.saveCall(
            callId = call.callId,
            contactId = call.contactId,
            conversationId = call.conversationId,
            contactName = call.contactName ?: "Unknown",
            isVideo = call.isVideo,
            isOutgoing = false,
            duration = 0L,
            wasAnswered = false,
            endedAtEpochMs = atMs
        )
        presentationController.showMissedCall(call.contactName ?: "Unknown")
        recordCallEvent("incoming_call_missed_without_ringing", "skipped", call, reasonCode = reason)
    }

    /** Remembers a call id; false when it was already known. */
    private fun rememberCallId(callId: String): Boolean = synchronized(handledCallIds) {
        if (!handledCallIds.add(callId)) return false
        while (handledCallIds.size > MAX_REMEMBERED_CALL_IDS) {
            handledCallIds.remove(handledCallIds.first())
        }
        true
    }

    // ── Answering, rejecting, ending ────────────────────────────────

    suspend fun acceptCall(origin: String = "call_screen_accept"): AnswerResult {
        val call = _currentCall.value
        if (call == null || call.isOutgoing) return AnswerResult.NO_RINGING_CALL
        if (!_callState.compareAndSet(CallState.INCOMING_RINGING, CallState.CONNECTING)) {
            return when (_callState.value) {
                CallState.CONNECTING, CallState.CONNECTED, CallState.RECONNECTING -> AnswerResult.ALREADY_ANSWERED
                else -> AnswerResult.NO_RINGING_CALL
            }
        }
        pendingAutoAccept = false
        ringTimeoutJob?.cancel()
        telecomUiFallbackJob?.cancel()
        alertMutex.withLock { presentationController.stopAlert(call.callId, call.conversationId, "answered") }
        app.database.callSessionDao().updateState(call.callId, CallSessionEntity.STATE_ANSWERING)
        recordCallEvent("incoming_call_answered", "started", call, reasonCode = origin)
        val sent = signaling.sendCritical(
            JSONObject().apply {
                put("type", CallSignaling.SIGNAL_ANSWER)
                put("call_id", call.callId)
                put("timestamp", System.currentTimeMillis())
            }
        )
        if (sent.isFailure) {
            terminateUnrecoverableCall(call, "answer_send_failed")
            return AnswerResult.SEND_FAILED
        }
        startConnecting(call)
        return AnswerResult.ACCEPTED
    }

    suspend fun rejectCall() {
        val call = _currentCall.value ?: return
        if (call.isOutgoing || _callState.value != CallState.INCOMING_RINGING) {
            hangup("reject_outside_ringing")
            return
        }
        ringTimeoutJob?.cancel()
        signaling.sendCritical(
            JSONObject().apply {
                put("type", CallSignaling.SIGNAL_REJECT)
                put("call_id", call.callId)
            }
        )
        app.database.callSessionDao().markTerminal(call.callId, CallSessionEntity.STATE_REJECTED_LOCAL, "local_reject")
        telecomDisconnectReason = DisconnectCause.REJECTED
        recordCallEvent("incoming_call_rejected", "succeeded", call)
        endCall()
    }

    suspend fun hangup(reason: String = "local_hangup") {
        val call = _currentCall.value ?: return
        if (!call.isOutgoing && _callState.value == CallState.INCOMING_RINGING) {
            rejectCall()
            return
        }
        if (isEndingCall.get()) return
        signaling.sendCritical(
            JSONObject().apply {
                put("type", CallSignaling.SIGNAL_HANGUP)
                put("call_id", call.callId)
            }
        )
        telecomDisconnectReason = if (call.isOutgoing && _callState.value == CallState.OUTGOING_RINGING) {
            DisconnectCause.CANCELED
        } else {
            DisconnectCause.LOCAL
        }
        recordCallEvent("call_hangup", "succeeded", call, reasonCode = reason)
        endCall()
    }

    /**
     * Tears the current call down on this side: stops media, alerts and timers, tells Telecom,
     * then saves the call log through [finishEndingCall]. The state shows ENDED, then IDLE.
     */
    suspend fun endCall() {
        if (!isEndingCall.compareAndSet(false, true)) return
        val ending = _currentCall.value
        val endedAt = System.currentTimeMillis()
        val connectedAt = connectedAtMs
        val durationSeconds = if (connectedAt > 0L) (endedAt - connectedAt) / 1000 else 0L
        val reason = telecomDisconnectReason
        try {
            if (ending != null) runCatching { markCallEnding(ending) }
            cancelCallJobs()
            stopMedia(ending)
            alertMutex.withLock {
                if (ending != null) {
                    presentationController.stopAlert(ending.callId, ending.conversationId, "call_ended")
                } else {
                    presentationController.dismissAllAlerts()
                }
                notificationManager.dismissAll()
            }
            XentropConnectionService.notifyDisconnected(reason)
            releaseProximityWakeLock()
            audioRouter.stop()
            iceRestartManager.stopMonitoring()
            signaling.reset()
        } catch (e: Exception) {
            Log.w(TAG, "Call teardown step failed: ${e.message}")
        }
        media = null
        connectedAtMs = 0L
        lastRemoteCallActivityAtMs = 0L
        relayRejoinRequired = false
        presentedCallId = null
        incomingNotificationOwnerCallId = null
        pendingAutoAccept = false
        callUiVisible = false
        callUiHiddenAtMs = 0L
        _callUiOwner.value = null
        _isMuted.value = false
        _isSpeakerOn.value = false
        _isVideoEnabled.value = false
        _callNetworkQuality.value = CallNetworkQuality.UNKNOWN
        _currentCall.value = null
        _callState.value = CallState.ENDED
        telecomDisconnectReason = DisconnectCause.LOCAL
        if (ending != null) recordCallEvent("call_ended", "succeeded", ending, reasonCode = disconnectReasonCode(reason))
        finishEndingCall(ending, durationSeconds, endedAt, reason)
        scope.launch { resetEndedState() }
    }

    private fun cancelCallJobs() {
        listOf(
            ringTimeoutJob, ringbackJob, connectingTimeoutJob, telecomUiFallbackJob, durationJob,
            livenessJob, qualityJob, reconnectJob, recoveryJob, wakeLockJob
        ).forEach { it?.cancel() }
        ringTimeoutJob = null; ringbackJob = null; connectingTimeoutJob = null; telecomUiFallbackJob = null
        durationJob = null; livenessJob = null; qualityJob = null; reconnectJob = null; recoveryJob = null
        wakeLockJob = null
    }

    private fun stopMedia(call: CallInfo?) {
        val rc = app.callRealtimeConnection
        audioRelayEngine.onEncryptedFrame = null
        audioRelayEngine.stop()
        videoRelayEngine.onEncryptedFrame = null
        videoRelayEngine.stop()
        udpTransport.stop()
        rc.onRelayReady = null
        rc.onBinaryAudio = null
        rc.onBinaryVideo = null
        rc.onConnected = null
        rc.onDisconnected = null
        if (call != null) rc.sendBridgeLeave(call.callId)
        _mediaPathState = MediaPathState.IDLE
    }

    fun disconnectReasonCode(reason: Int): String = when (reason) {
        DisconnectCause.LOCAL -> "local_hangup"
        DisconnectCause.REMOTE -> "remote_hangup"
        DisconnectCause.MISSED -> "missed"
        DisconnectCause.REJECTED -> "rejected"
        DisconnectCause.CANCELED -> "canceled"
        DisconnectCause.BUSY -> "busy"
        DisconnectCause.ERROR -> "error"
        else -> "disconnect_$reason"
    }

    // ── Media over the call server's bridge ─────────────────────────

    private fun startConnecting(call: CallInfo) {
        connectingTimeoutJob = scope.launch { startConnectingTimeout(call.callId, "connect_timeout") }
        scope.launch {
            if (!connectToRelay(call)) {
                if (_currentCall.value?.callId == call.callId) terminateUnrecoverableCall(call, "relay_join_failed")
                return@launch
            }
            if (!startAudio(call)) {
                if (_currentCall.value?.callId == call.callId) terminateUnrecoverableCall(call, "media_keys_unavailable")
                return@launch
            }
            if (!_callState.compareAndSet(CallState.CONNECTING, CallState.CONNECTED)) return@launch
            connectingTimeoutJob?.cancel()
            onCallConnected(call)
        }
    }

    /**
     * Joins the call's room on the call server and waits for the server's relay_ready. On the way
     * the relay's UDP path is started when the server offers one.
     */
    private suspend fun connectToRelay(call: CallInfo): Boolean {
        val session = media?.takeIf { it.callId == call.callId } ?: return false
        val rc = app.callRealtimeConnection
        rc.onConnected = RelayRejoinLauncher(this)
        rc.onDisconnected = MarkRelayRejoinRequired(this)
        rc.onBinaryAudio = WsRemoteAudioHandler(this)
        rc.onBinaryVideo = WsRemoteVideoHandler(this)
        if (!rc.awaitRelayReady(timeoutMs = RELAY_CONNECT_TIMEOUT_MS)) {
            Log.w(TAG, "Call server relay not available for ${call.callId.take(8)}")
            return false
        }
        useRelay = true
        val readyDeferred = CompletableDeferred<RelayReady?>()
        rc.onRelayReady = RelayReadyListener(call.callId, readyDeferred)
        val slot = rc.callEndpointSlot(call.callId, session.capability, call.isOutgoing)
        if (!rc.sendBridgeJoin(call.callId, session.capability, slot)) return false
        val ready = withTimeoutOrNull(RELAY_READY_TIMEOUT_MS) { awaitRelayReady(readyDeferred) } ?: return false
        startUdpPath(ready)
        return true
    }

    private fun startUdpPath(ready: RelayReady) {
        val rc = app.callRealtimeConnection
        udpTransport.stop()
        val host = runCatching { Uri.parse(app.relayClient.baseUrl).host }.getOrNull()
        if (rc.udpPort <= 0 || host.isNullOrEmpty()) {
            setMediaPathState(MediaPathState.WS_ONLY)
            return
        }
        udpTransport.onAudioReceived = UdpRemoteAudioHandler(this)
        udpTransport.onRegisterAck = UdpRegisteredHandler(this)
        udpTransport.onFirstMediaReceived = UdpRemoteMediaObserver(this)
        udpTransport.onStateChanged = UdpTransportStateHandler(this)
        udpTransport.onStall = WsFallbackSwitcher(this)
        setMediaPathState(MediaPathState.UDP_REGISTERING)
        udpTransport.start(host, rc.udpPort, ready.participantId, ready.udpToken)
    }

    private suspend fun startAudio(call: CallInfo): Boolean {
        val session = media?.takeIf { it.callId == call.callId } ?: return false
        if (session.audioStarted) return true
        val keys = mediaKeysFor(call, session) ?: return false
        val isCaller = call.isOutgoing
        audioRelayEngine.onEncryptedFrame = AudioFrameRouter(this)
        audioRelayEngine.start(keys.audioSendKey(isCaller), keys.audioReceiveKey(isCaller), session.cryptoVersion)
        audioRelayEngine.setMuted(_isMuted.value)
        session.audioStarted = true
        return true
    }

    private suspend fun mediaKeysFor(call: CallInfo, session: MediaSession): CryptoManager.CallMediaKeys? {
        session.keys?.let { return it }
        val own = app.cryptoManager.getPublicKey() ?: return null
        val peer = app.database.contactDao().getContact(call.contactId)?.publicKey ?: return null
        val callerKey = if (call.isOutgoing) own else peer
        val calleeKey = if (call.isOutgoing) peer else own
        val keys = app.cryptoManager.deriveCallMediaKeys(session.rootSecret, call.callId, callerKey, calleeKey)
        session.keys = keys
        return keys
    }

    private suspend fun onCallConnected(call: CallInfo) {
        val now = System.currentTimeMillis()
        connectedAtMs = now
        lastRemoteCallActivityAtMs = now
        app.database.callSessionDao().updateState(call.callId, CallSessionEntity.STATE_ACTIVE)
        XentropConnectionService.notifyActive()
        notificationManager.showOngoingCallNotification(call, connected = true)
        audioRouter.start(speakerOn = _isSpeakerOn.value)
        if (!call.isVideo) acquireOrRenewProximityWakeLock()
        wakeLockJob = scope.launch { runWakeLockRenewal(this@CallManager, this) }
        iceRestartManager.startMonitoring()
        recordCallEvent("call_connected", "succeeded", call)
        startConnectedMonitors(call)
    }

    private fun startConnectedMonitors(call: CallInfo) {
        durationJob?.cancel()
        durationJob = scope.launch { startDurationTimer() }
        if (livenessJob?.isActive != true) livenessJob = scope.launch { monitorPeerLiveness(this@CallManager, call) }
        if (qualityJob?.isActive != true) qualityJob = scope.launch { monitorCallQuality(this@CallManager) }
    }

    fun setMediaPathState(state: MediaPathState) {
        val previous = _mediaPathState
        if (previous == state) return
        _mediaPathState = state
        Log.w(TAG, "Media path: $previous -> $state")
    }

    fun markRemoteCallActivity() {
        lastRemoteCallActivityAtMs = System.currentTimeMillis()
        if (_callState.value == CallState.RECONNECTING) {
            val call = _currentCall.value ?: return
            if (_callState.compareAndSet(CallState.RECONNECTING, CallState.CONNECTED)) {
                reconnectJob?.cancel()
                recoveryJob?.cancel()
                startConnectedMonitors(call)
            }
        }
    }

    fun isActiveRelayCall(): Boolean {
        if (!useRelay || media == null || _currentCall.value == null) return false
        val state = _callState.value
        return state == CallState.CONNECTED || state == CallState.RECONNECTING
    }

    /** Joins the call's room again after the call WebSocket was lost and came back. */
    suspend fun rejoinActiveRelayIfNeeded(reason: String) {
        if (!relayRejoinRequired || !isActiveRelayCall()) return
        val call = _currentCall.value ?: return
        if (!rejoinInFlight.compareAndSet(false, true)) return
        try {
            relayRejoinRequired = false
            if (connectToRelay(call)) {
                recordCallEvent("call_relay_rejoined", "succeeded", call, reasonCode = reason)
                markRemoteCallActivity()
            } else {
                relayRejoinRequired = true
                recordCallEvent("call_relay_rejoin_failed", "failed", call, reasonCode = reason)
                startRecoveryTerminalTimeout(call.callId, reason)
            }
        } finally {
            rejoinInFlight.set(false)
        }
    }

    fun startRecoveryTerminalTimeout(callId: String, reason: String) {
        recoveryJob?.cancel()
        val baseline = lastRemoteCallActivityAtMs
        recoveryJob = scope.launch { runRecoveryTerminalTimeout(this@CallManager, baseline, callId, reason) }
    }

    internal suspend fun handlePeerLivenessTimeout(call: CallInfo, idleMs: Long) {
        if (_currentCall.value?.callId != call.callId) return
        Log.w(TAG, "No remote activity for ${idleMs}ms; recovering")
        _callState.compareAndSet(CallState.CONNECTED, CallState.RECONNECTING)
        recordCallEvent("call_peer_liveness_timeout", "started", call, reasonCode = "idle_${idleMs}ms")
        reassertActiveCallAudio("peer_liveness_timeout")
        if (useRelay) {
            relayRejoinRequired = true
            app.callRealtimeConnection.ensureConnected()
            rejoinActiveRelayIfNeeded("peer_liveness_timeout")
        }
        reconnectJob?.cancel()
        reconnectJob = scope.launch { reconnectTimeout(this@CallManager) }
    }

    /** Direct calls only: ICE is restarted under the new transport policy. */
    internal suspend fun renegotiateWithTransport(type: PeerConnection.IceTransportsType) {
        if (useRelay) return
        currentTransportType = type
        webRtcEngine.restartIce()
    }

    fun reassertActiveCallAudio(reason: String) {
        val state = _callState.value
        if (state != CallState.CONNECTED && state != CallState.RECONNECTING) return
        audioRelayEngine.reassertAfterForeground(reason)
        audioRouter.reapply()
    }

    fun onNetworkAvailableForCall() {
        if (_currentCall.value == null) return
        app.callRealtimeConnection.ensureConnected()
        scope.launch { rejoinActiveRelayIfNeeded("network_available") }
    }

    internal fun acquireOrRenewProximityWakeLock() {
        try {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
            val lock = proximityWakeLock ?: pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "xentrop:call_proximity"
            ).also {
                it.setReferenceCounted(false)
                proximityWakeLock = it
            }
            lock.acquire(PROXIMITY_WAKE_LOCK_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "Proximity wake lock failed: ${e.message}")
        }
    }

    private fun releaseProximityWakeLock() {
        val lock = proximityWakeLock ?: return
        proximityWakeLock = null
        runCatching { if (lock.isHeld) lock.release() }
    }

    // ── In-call controls ────────────────────────────────────────────

    fun toggleMute() {
        val muted = !_isMuted.value
        _isMuted.value = muted
        audioRelayEngine.setMuted(muted)
    }

    fun toggleSpeaker() {
        val on = !_isSpeakerOn.value
        _isSpeakerOn.value = on
        audioRouter.setSpeakerOn(on)
        audioRelayEngine.updateSpeakerMode(on)
    }

    fun onTelecomAudioStateChanged(state: CallAudioState) {
        audioRouter.onTelecomAudioState(state)
        val speaker = state.route == CallAudioState.ROUTE_SPEAKER
        _isSpeakerOn.value = speaker
        audioRelayEngine.updateSpeakerMode(speaker)
    }

    fun toggleVideo() {
        val enabled = !_isVideoEnabled.value
        _isVideoEnabled.value = enabled
        videoRelayEngine.setEnabled(enabled)
    }

    fun switchCamera() {
        videoRelayEngine.switchCamera()
    }

    fun startVideoRelay(previewSurface: Surface, renderSurface: Surface) {
        val call = _currentCall.value ?: return
        val keys = media?.takeIf { it.callId == call.callId }?.keys ?: return
        videoRelayEngine.onEncryptedFrame = WsVideoFrameSender(this)
        app.callRealtimeConnection.onBinaryVideo = WsRemoteVideoHandler(this)
        videoRelayEngine.start(
            keys.videoSendKey(call.isOutgoing),
            keys.videoReceiveKey(call.isOutgoing),
            previewSurface,
            renderSurface
        )
        _isVideoEnabled.value = true
    }

    // ── Telecom callbacks ───────────────────────────────────────────

    suspend fun onTelecomShowIncomingCallUi(callId: String) {
        val call = _currentCall.value ?: return
        if (call.callId != callId || call.isOutgoing) return
        presentIncoming(call, telecomRegistered = true, telecomShowUi = true)
    }

    fun onTelecomIncomingConnectionFailed(callId: String) {
        val call = _currentCall.value ?: return
        if (call.callId != callId || call.isOutgoing) return
        scope.launch { presentIncoming(call, telecomRegistered = false, telecomShowUi = false) }
    }

    fun onTelecomOutgoingConnectionFailed(callId: String?) {
        val call = _currentCall.value ?: return
        if (callId != null && call.callId != callId) return
        // The call goes on without the system call integration.
        recordCallEvent("telecom_outgoing_unavailable", "skipped", call)
    }

    /**
     * A Telecom disconnect or abort that arrives right after the call UI was hidden belongs to the
     * UI change, not to the user ending the call, so it is ignored.
     */
    fun shouldIgnoreTelecomTerminalCallback(reason: String): Boolean {
        val call = _currentCall.value ?: return false
        val state = _callState.value
        val hiddenAt = callUiHiddenAtMs
        val ignore = !callUiVisible && hiddenAt > 0L &&
            System.currentTimeMillis() - hiddenAt < UI_HIDE_TERMINAL_GRACE_MS &&
            (state == CallState.CONNECTING || state == CallState.CONNECTED || state == CallState.RECONNECTING)
        if (ignore) recordCallEvent("telecom_terminal_callback_ignored", "skipped", call, reasonCode = reason)
        return ignore
    }

    // ── Call UI ownership ───────────────────────────────────────────

    fun setOnIncomingCall(listener: ((CallInfo) -> Unit)?) {
        onIncomingCall = listener
    }

    fun setPendingAutoAccept(pending: Boolean) {
        pendingAutoAccept = pending
        if (pending && _callState.value == CallState.INCOMING_RINGING) {
            scope.launch { acceptCall(origin = "pending_auto_accept") }
        }
    }

    fun claimIncomingNotification(callId: String, reason: String) {
        if (_currentCall.value?.callId != callId) return
        incomingNotificationOwnerCallId = callId
        Log.d(TAG, "Incoming notification owned by ${callId.take(8)} ($reason)")
    }

    fun clearIncomingNotificationOwner(callId: String?, reasonCode: String) {
        val owner = incomingNotificationOwnerCallId ?: return
        if (callId == null || owner == callId) {
            incomingNotificationOwnerCallId = null
            Log.d(TAG, "Incoming notification owner cleared ($reasonCode)")
        }
    }

    fun claimIncomingCallActivity(callId: String, reason: String) {
        if (_currentCall.value?.callId != callId) return
        _callUiOwner.value = CallUiOwner(callId, CallUiOwner.Surface.INCOMING_ACTIVITY, reason)
    }

    fun releaseIncomingCallActivity(callId: String, reason: String) {
        val owner = _callUiOwner.value ?: return
        if (owner.callId == callId && owner.surface == CallUiOwner.Surface.INCOMING_ACTIVITY) {
            _callUiOwner.value = null
            Log.d(TAG, "Incoming activity released ($reason)")
        }
    }

    fun isIncomingActivityOwner(callId: String): Boolean {
        val owner = _callUiOwner.value ?: return false
        return owner.callId == callId && owner.surface == CallUiOwner.Surface.INCOMING_ACTIVITY
    }

    fun isCallUiVisible(callId: String): Boolean =
        callUiVisible && _callUiOwner.value?.callId == callId

    fun claimMainCallRoute(callId: String, reason: String) {
        if (_currentCall.value?.callId != callId) return
        val owner = _callUiOwner.value
        if (owner?.callId == callId && owner.surface == CallUiOwner.Surface.MAIN_ROUTE) return
        _callUiOwner.value = CallUiOwner(callId, CallUiOwner.Surface.MAIN_ROUTE, reason)
    }

    fun recordMainRouteIncomingAutoOpenBlocked(callId: String, reason: String) {
        val call = _currentCall.value ?: return
        if (call.callId != callId) return
        recordCallEvent("main_route_incoming_auto_open_blocked", "skipped", call, reasonCode = reason)
    }

    fun noteCallUiShown(reason: String) {
        callUiVisible = true
        callUiHiddenAtMs = 0L
        Log.d(TAG, "Call UI shown ($reason)")
    }

    fun noteCallUiHidden(reason: String) {
        callUiVisible = false
        callUiHiddenAtMs = System.currentTimeMillis()
        Log.d(TAG, "Call UI hidden ($reason)")
    }

    // ── Durable sessions ────────────────────────────────────────────

    /**
     * Settles call sessions a previous process left open. An incoming call still inside its ring
     * window rings again from its stored offer; every other open session is closed, unanswered
     * incoming ones as missed calls.
     */
    fun recoverDurableCallSessions(reason: String) {
        scope.launch {
            try {
                val dao = app.database.callSessionDao()
                val now = System.currentTimeMillis()
                for (session in dao.getRecoverable()) {
                    if (session.callId == _currentCall.value?.callId) continue
                    val incoming = session.direction == CallSessionEntity.DIRECTION_INCOMING
                    val unanswered = session.state == CallSessionEntity.STATE_INCOMING_OFFER_RECEIVED ||
                        session.state == CallSessionEntity.STATE_RINGING_PREPARING ||
                        session.state == CallSessionEntity.STATE_RINGING_VISIBLE
                    val offerJson = session.offerSignalJson
                    val expiresAt = session.ringExpiresAt ?: 0L
                    if (incoming && unanswered && offerJson != null && expiresAt > now && _currentCall.value == null) {
                        rememberCallId(session.callId)
                        ringIncoming(session.conversationId, JSONObject(offerJson))
                        continue
                    }
                    if (incoming && unanswered) {
                        dao.markTerminal(session.callId, CallSessionEntity.STATE_MISSED_EXPIRED, "recovered_$reason")
                        callHistory.saveCall(
                            callId = session.callId,
                            contactId = session.contactId,
                            conversationId = session.conversationId,
                            contactName = session.contactName ?: "Unknown",
                            isVideo = session.isVideo,
                            isOutgoing = false,
                            duration = 0L,
                            wasAnswered = false,
                            endedAtEpochMs = expiresAt.takeIf { it > 0L } ?: now
                        )
                        presentationController.showMissedCall(session.contactName ?: "Unknown")
                    } else {
                        dao.markTerminal(session.callId, CallSessionEntity.STATE_FAILED, "recovered_$reason")
                    }
                }
                clearStaleSignals()
            } catch (e: Exception) {
                Log.w(TAG, "Call session recovery failed ($reason): ${e.message}")
            }
        }
    }

    internal fun recordCallEvent(
        event: String,
        result: String,
        call: CallInfo,
        reasonCode: String? = null,
    ) {
        runCatching {
            app.wakeupLedger.recordAsync(
                scope = app.applicationScope,
                source = WakeupLedger.Source.APP,
                category = "call",
                event = event,
                status = result,
                reason = reasonCode,
                callId = call.callId,
                conversationId = call.conversationId,
            )
        }
    }
}
