/*
 * Builds the process-wide service graph lazily, wires the message and call WebSocket callbacks
 * into messaging and call handling, and starts the app's background machinery. onCreate sets the
 * static instance, creates notification channels, recovers call sessions, then launches async
 * work: environment loading, messaging initialization (which always completes initComplete) and
 * the first pipeline start. ensureForegroundMessagingPipeline runs at startup and on every
 * foreground transition; it ensures a relay id, connects realtime, schedules push-token
 * registration and, when call readiness is enabled, starts the supervisor foreground service.
 * Realtime blob wakeups are serialized by a mutex plus a coalescing flag and end in one debounced
 * full sync. The @Volatile job fields and the two mutexes keep FCM registration, deferred sync and
 * post-restore recovery to one running job each.
 */
package com.miravo.xentrop

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.VideoFrameDecoder
import com.miravo.xentrop.crypto.CryptoManager
import com.miravo.xentrop.data.XentropDatabase
import com.miravo.xentrop.data.preferences.AppPreferences
import com.miravo.xentrop.network.RelayClient
import com.miravo.xentrop.service.MediaService
import com.miravo.xentrop.service.MessagingService
import com.miravo.xentrop.service.NetworkStateObserver
import com.miravo.xentrop.service.RealtimeConnection
import com.miravo.xentrop.service.RealtimeSupervisorService
import com.miravo.xentrop.service.TransferService
import com.miravo.xentrop.service.call.CallManager
import com.miravo.xentrop.service.call.CallRealtimeConnection
import com.miravo.xentrop.service.notification.MessageNotificationRenderer
import com.miravo.xentrop.service.profile.ContactAvatarService
import com.miravo.xentrop.service.profile.ProfilePhotoEncryption
import com.miravo.xentrop.service.profile.ProfilePhotoService
import com.miravo.xentrop.service.profile.ProfileSyncService
import com.miravo.xentrop.service.reliability.WakeupLedger
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Application class for Xentrop.
 *
 * Manages:
 * - Service singletons (crypto, database, relay, notifications)
 * - Application lifecycle recovery
 * - Message sync service lifecycle
 */
class XentropApp : Application(), ImageLoaderFactory {

    /**
     * Holds the log tag, the sync debounce, the static application reference assigned in onCreate,
     * and the notification channel ids.
     */
    companion object {
        private const val TAG = "XentropApp"
        /**
         * Delay before the deferred full sync runs. Wakeups that arrive while that job is still
         * pending or running do not schedule another one.
         */
        private const val REALTIME_FULL_SYNC_DEBOUNCE_MS = 1_500L

        // Singleton instance for global access
        @Volatile
        @get:JvmName("instance")
        lateinit var instance: XentropApp
            /**
             * Only onCreate assigns this, and it does so before any other setup step.
             */
            private set

        /**
         * Checks isInitialized so that access before onCreate fails with an IllegalStateException
         * carrying a clear message, instead of the lateinit access error.
         */
        fun getInstance(): XentropApp {
            return if (::instance.isInitialized) instance else throw IllegalStateException("Application not initialized")
        }

        // Notification channel IDs.
        const val CHANNEL_MESSAGES = "messages"
        /**
         * These ids are what createNotificationChannels registers. Android keeps a channel's
         * importance and sound once the channel exists, so changing those settings means using a
         * new id.
         */
        const val CHANNEL_SERVICE = "service_v2"
        const val CHANNEL_CALL_READINESS = "call_readiness_v3"
        const val CHANNEL_CALLS = "calls_v2"
        const val CHANNEL_MISSED_CALLS = "missed_calls"
        const val CHANNEL_CALL_LIFECYCLE = "call_lifecycle_v2"
        /**
         * Private because its only use is deleting that channel in createNotificationChannels.
         */
        private const val CHANNEL_ONGOING_CALL = "ongoing_call"
        const val CHANNEL_VOICE_NOTE = "voice_note_playback"
    }

    /** Application-scoped coroutine scope for long-lived background tasks */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Pending conversation to open from a notification, or null. */
    val pendingConversationId = MutableStateFlow<String?>(null)

    /** Pending request to show the call UI. */
    val pendingOpenCallUi = MutableStateFlow(false)

    /** Pending app route to open from a notification, or null. */
    val pendingDeepLinkRequest = MutableStateFlow<String?>(null)

    // Shared OkHttpClient
    val httpClient by lazy { OkHttpClient() }

    // Lazy initialization of core services
    val cryptoManager by lazy { CryptoManager(this) }
    /**
     * The database comes from XentropDatabase's own getInstance, so this property and any other
     * caller of getInstance reach it through that same factory.
     */
    val database by lazy { XentropDatabase.getInstance(this) }
    val preferences by lazy { AppPreferences(this) }
    val relayClient by lazy { RelayClient(this) }
    val messagingService by lazy { MessagingService(this) }
    val transferService by lazy { TransferService(this) }
    val mediaService by lazy { MediaService(this) }
    /**
     * Touching the ledger also forces the database to be created, because the DAO is read when the
     * ledger is constructed.
     */
    val wakeupLedger by lazy { WakeupLedger(this, database.wakeupEventDao()) }
    val messageNotificationRenderer by lazy { MessageNotificationRenderer(this) }
    val callManager by lazy { CallManager(this) }
    /**
     * The signal callback is attached once, on first access. A signal that arrives before then has
     * no app handler here.
     */
    val callRealtimeConnection by lazy {
        CallRealtimeConnection().apply {
            // The first callback argument (the sender's mailbox) is ignored. The sender is found by
            // which conversation's key decrypts the payload.
            onCallSignal = { _, encryptedData ->
                processCallServerSignal(encryptedData)
            }
        }
    }

    /** Deferred blob deletes awaiting best-effort cleanup */
    val deferredBlobDeletes = java.util.concurrent.ConcurrentLinkedQueue<Pair<String, String>>()
    
    // Profile photo services
    val profilePhotoService by lazy { ProfilePhotoService.getInstance(this) }
    /**
     * A lambda is passed rather than a key value, so cryptoManager is asked for the public key
     * each time ProfilePhotoEncryption invokes it.
     */
    val profilePhotoEncryption by lazy {
        ProfilePhotoEncryption { cryptoManager.getPublicKey() }
    }
    /**
     * Both profile services share relayClient and the same profilePhotoEncryption instance.
     */
    val profileSyncService by lazy { ProfileSyncService(this, relayClient, profilePhotoEncryption, profilePhotoService) }
    val contactAvatarService by lazy { ContactAvatarService(this, relayClient, profilePhotoEncryption, database.contactDao()) }
    
    // Network state observer for trigger-based sync
    val networkObserver by lazy { NetworkStateObserver(this) }

    /** Prevent duplicate deferred realtime full syncs after short dedicated call windows. */
    @Volatile
    private var deferredRealtimeFullSyncJob: kotlinx.coroutines.Job? = null

    /** Prevent overlapping push-token publishes from refresh, restore, and preference backfill. */
    private val fcmRegistrationMutex = Mutex()
    /**
     * Holds the most recently launched registration job, so scheduleFcmRegistration can tell
     * whether one is still active.
     */
    @Volatile
    private var fcmRegistrationJob: kotlinx.coroutines.Job? = null

    /** Prevent duplicate post-restore recovery runs. */
    @Volatile
    private var postRestoreRecoveryJob: Job? = null

    /** Prevent duplicate foreground sync drains from stacking during rapid realtime wakeups. */
    private val realtimeWakeupMutex = Mutex()
    /**
     * Set by a wakeup that fails to take realtimeWakeupMutex. The holder reads it to decide
     * whether to run another sync pass.
     */
    @Volatile
    private var realtimeWakeupRequestedWhileRunning = false

    /** WebSocket realtime connection + event handlers */
    val realtimeConnection by lazy {
        // Callbacks are set once, when the connection is first created by connect, rebind or
        // disconnect.
        RealtimeConnection().apply {
            // The mailbox id is handed to the wakeup handler. That handler syncs the call-critical
            // inbox and schedules a full sync without filtering by mailbox.
            onNewBlob = { mailboxId ->
                handleRealtimeBlobWakeup(mailboxId)
            }
            // The inline blob already carries the envelope bytes, so it is processed directly with
            // no relay sync.
            onInlineBlob = { _, _, packBytes ->
                try {
                    // Failures are logged and swallowed, so one bad envelope does not propagate
                    // into the connection's callback.
                    messagingService.processInboundEnvelope(packBytes)
                } catch (e: Exception) {
                    Log.w(TAG, "realtime inline blob processing failed: ${e.message}")
                }
            }
            // Each successful connect retries missing contact avatars. Any exception is ignored.
            onConnected = {
                try { contactAvatarService.refreshMissingAvatars() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Check if Google Play services are available on this device.
     *
     * Evaluated lazily on first access.
     */
    val isFcmAvailable: Boolean by lazy {
        // Any exception, including a missing Play services library class path failure surfaced as
        // an Exception, yields false.
        try {
            val apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance()
            val status = apiAvailability.isGooglePlayServicesAvailable(this)
            // Only SUCCESS counts as available. Statuses such as "update required" give false.
            // Because the property is lazy, the result is fixed for the life of the process.
            status == com.google.android.gms.common.ConnectionResult.SUCCESS
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Completed once onCreate() async init finishes, whether it succeeded or failed.
     */
    val initComplete = kotlinx.coroutines.CompletableDeferred<Unit>()

    /**
     * Used both by onCreate and by Coil through ImageLoaderFactory, so the two loaders are
     * configured the same way.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                // android.graphics.ImageDecoder exists from API 28, so newer devices decode
                // animated images with it and older ones fall back to GifDecoder.
                if (Build.VERSION.SDK_INT >= 28) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
                // Video frame decoding is added on every API level, so video thumbnails load
                // through the same loader.
                add(VideoFrameDecoder.Factory())
            }
            .crossfade(true)
            .build()
    }

    /**
     * Decrypt a call signal from the relay, trying the active call's conversation
     * first and then every other direct conversation.
     */
    private suspend fun processCallServerSignal(encryptedData: String) {
        // Any failure here, whether bad Base64, a database error or a throw from a decrypt
        // attempt, is caught and logged, and the signal is dropped.
        try {
            // NO_WRAP decoding expects the relay's payload without line breaks.
            val encrypted = Base64.decode(encryptedData, Base64.NO_WRAP)
            val activeConversationId = callManager.currentCall.value?.conversationId
            // The active call's conversation is tried first, because a signal most likely belongs
            // to the call already in progress.
            if (activeConversationId != null && tryDecryptCallSignal(activeConversationId, encrypted)) return
            // Example: with direct conversations A (active), B and C, the order is A, then B, then
            // C. The first one that decrypts ends the search.
            for (conversation in database.conversationDao().getAllConversationsSync()) {
                // Saved-messages and contactless conversations are skipped, as is the active one,
                // which was already tried above.
                if (conversation.isSavedMessages || conversation.contactId == null ||
                    conversation.id == activeConversationId
                ) continue
                if (tryDecryptCallSignal(conversation.id, encrypted)) return
            }
            // Reached when no conversation's key produced a call_signal payload.
            Log.w(TAG, "Could not decrypt call server signal from any conversation")
        } catch (e: Exception) {
            Log.w(TAG, "Call server signal processing failed: ${e.message}")
        }
    }

    /** Returns true when the payload decrypted as a call signal and was handed to the call manager. */
    private suspend fun tryDecryptCallSignal(conversationId: String, encrypted: ByteArray): Boolean {
        // A null result means this conversation's key did not fit, and the caller moves on to the
        // next conversation.
        val decrypted = messagingService.directCrypto.decryptFromConversation(conversationId, encrypted)
            ?: return false
        // If decryption succeeds but the text is not JSON, JSONException propagates to
        // processCallServerSignal's catch, which stops the remaining attempts.
        val payload = JSONObject(String(decrypted, Charsets.UTF_8))
        // Decrypted payloads of any other type return false, so the search keeps going.
        if (payload.optString("type") != "call_signal") return false
        val signal = payload.optJSONObject("signal") ?: return false
        // The ledger entry is written before processSignal, so it appears even if call handling
        // then throws.
        wakeupLedger.record(
            source = "websocket",
            category = "call_sync",
            event = "call_signal_decrypted",
            status = "succeeded",
            callId = signal.optString("call_id"),
            conversationId = conversationId,
            details = WakeupLedger.details("signalType" to signal.optString("type")),
        )
        // Hands the inner signal object, not the wrapper, to the call manager along with the
        // matched conversation.
        callManager.processSignal(conversationId, signal)
        return true
    }

    /**
     * The order matters. The instance is set first, channels exist before CallManager is built,
     * and async work is launched before the lifecycle observer can fire.
     */
    override fun onCreate() {
        super.onCreate()
        // Set first so that anything reached during the rest of onCreate can call getInstance.
        instance = this

        // Configure Coil image loader with GIF and video frame support
        Coil.setImageLoader(newImageLoader())

        // Create notification channels before CallManager is first used
        createNotificationChannels()
        // Registered after the channels are created and before CallManager's first use on the next
        // line.
        com.miravo.xentrop.service.call.PhoneAccountManager.register(this)
        // This first access to callManager constructs CallManager synchronously on the main
        // thread.
        callManager.recoverDurableCallSessions(reason = "app_start")
        // Runs concurrently with the other launches below. No ordering between them is guaranteed.
        applicationScope.launch {
            com.miravo.xentrop.service.reliability.PostUpdateReliabilityRepair.run(
                this@XentropApp,
                trigger = "app_start"
            )
        }

        // The bridge is registered synchronously, and its setting is then applied asynchronously
        // below.
        com.miravo.xentrop.ui.media.ChatMediaAppLifecycleBridge.ensureRegistered(this)
        applicationScope.launch {
            val bridge = com.miravo.xentrop.ui.media.ChatMediaAppLifecycleBridge
            // The current value is applied first, then every later change. collect never returns,
            // so this coroutine lives as long as applicationScope.
            bridge.setContinueChatMediaInBackground(preferences.getVoiceContinueInBackground())
            preferences.voiceContinueInBackground.collect { value ->
                bridge.setContinueChatMediaInBackground(value)
            }
        }

        // Load persisted environment configuration
        applicationScope.launch {
            // Failures are only logged, and the relay client keeps whatever environment it started
            // with.
            try {
                val envConfig = preferences.getEnvironmentConfig()
                // The switch only happens when the stored config is not the default, or when its
                // relay URL differs from the built-in default URL.
                if (!envConfig.isDefault || envConfig.relayUrl != "https://relay.example") {
                    relayClient.switchEnvironment(envConfig.relayUrl, envConfig.certPin)
                    // Rebinding makes the realtime socket reconnect against the newly selected
                    // relay.
                    rebindMessageRealtime("environment_loaded")
                    Log.i(TAG, "Environment loaded: ${envConfig.name} (${envConfig.relayUrl})")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load environment config: ${e.message}")
            }
        }

        // Start message initialization on application scope (survives any Activity recreation).
        applicationScope.launch {
            // initComplete is completed on both the success path and the failure path, so screens
            // awaiting it never hang.
            try {
                messagingService.initialize()
                // Completed before the pipeline starts, so waiters are released without waiting
                // for realtime or service startup.
                initComplete.complete(Unit)

                // Without an identity there is nothing to connect, and
                // ensureForegroundMessagingPipeline would skip anyway.
                if (cryptoManager.hasIdentity()) {
                    ensureForegroundMessagingPipeline()
                }
            } catch (e: Exception) {
                // The pipeline is not started on this path. The next foreground transition tries
                // again.
                Log.e(TAG, "Startup initialization failed: ${e.message}", e)
                // Still complete to unblock waiting screens
                initComplete.complete(Unit)
            }
        }

        // Start robustness services: sync worker, backup schedule, network observer
        startRobustnessServices()

        // Foreground transitions re-run the messaging pipeline.
        var lastDozeRecoveryAt = 0L
        // ProcessLifecycleOwner's onStart fires when the first activity becomes visible, so each
        // return to the foreground re-runs the pipeline.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                lastDozeRecoveryAt = SystemClock.elapsedRealtime()
                // Launched rather than called, because the pipeline suspends and onStart runs on
                // the main thread.
                applicationScope.launch {
                    ensureForegroundMessagingPipeline()
                }
            }
        })
    }

    /**
     * Obtain the FCM token and register it with the relay.
     * Uses [tokenOverride] when given, otherwise asks FCM for the current token.
     */
    suspend fun registerFcmToken(tokenOverride: String? = null) {
        // The mutex serializes every registration, including the retry below. A return inside
        // withLock still releases the lock.
        fcmRegistrationMutex.withLock {
        try {
            // An override, such as a freshly refreshed token, skips the FCM lookup.
            val token = tokenOverride ?: com.miravo.xentrop.service.getFcmToken()
            // With no token, the function returns without registering. A later schedule call will
            // try again.
            if (token == null) {
                Log.w(TAG, "Failed to obtain FCM token")
                return
            }
            Log.i(TAG, "FCM token obtained")

            // Always use the persisted relayId; never derive it from the FCM token.
            val relayId = ensureRelayId()
            // A null secret means no ownership proof is sent on this attempt.
            val storedSecret = preferences.getPushOwnershipSecret()

            // On success the server may return a new ownership secret. A null secret leaves the
            // stored one unchanged.
            relayClient.registerPushToken(
                relayId = relayId,
                platform = "android",
                pushToken = token,
                pushOwnershipSecret = storedSecret
            ).onSuccess { newSecret ->
                // Persist the ownership secret when the server issues one
                if (newSecret != null) preferences.setPushOwnershipSecret(newSecret)
                Log.i(TAG, "FCM token registered with relay successfully")
            }.onFailure { e ->
                if (isPushOwnerProofRejected(e)) {
                    // Keep the relay id stable, drop the stale proof and register
                    // again without one.
                    Log.w(
                        TAG,
                        "Push owner proof rejected; preserving relay id to keep instant WebSocket delivery stable"
                    )
                    // The secret is cleared before the retry, so a failed retry does not leave a
                    // proof the server has already rejected.
                    preferences.setPushOwnershipSecret(null)
                    // The retry uses the same relay id and sends no proof, which lets the server
                    // issue a fresh secret.
                    relayClient.registerPushToken(
                        relayId = relayId,
                        platform = "android",
                        pushToken = token,
                        pushOwnershipSecret = null
                    ).onSuccess { recoveredSecret ->
                        if (recoveredSecret != null) {
                            preferences.setPushOwnershipSecret(recoveredSecret)
                        }
                        Log.i(TAG, "FCM token registered after owner proof reset")
                    }.onFailure { recoveryError ->
                        Log.e(
                            TAG,
                            "Push registration degraded; instant WebSocket delivery preserved on stable relay id: ${recoveryError.message}"
                        )
                    }
                } else {
                    // Other failures keep the stored secret, and the next scheduled registration
                    // tries again with it.
                    Log.e(TAG, "Failed to register FCM token: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Catches only Exceptions thrown outside the result callbacks, such as failures in the
            // token lookup or preference reads.
            Log.e(TAG, "FCM registration error: ${e.message}")
        }
        }
    }

    /**
     * Return the persisted relayId, generating and persisting a new UUID only if
     * none exists yet.
     */
    private suspend fun ensureRelayId(): String {
        // A blank stored value counts as missing, just like null.
        val existing = preferences.getRelayId()
        if (!existing.isNullOrBlank()) return existing
        // The new id is persisted before it is returned, so later calls reuse it instead of
        // generating another.
        val generated = java.util.UUID.randomUUID().toString()
        preferences.setRelayId(generated)
        return generated
    }

    /** Only ownership rejection disposes the local secret. */
    private fun isPushOwnerProofRejected(error: Throwable?): Boolean {
        // Matches either a typed 401 or the error message text. A null error gives false.
        return (error is com.miravo.xentrop.network.RelayException && error.statusCode == 401) ||
            error?.message?.contains("Push registration failed: 401") == true
    }

    /** Keep at most one FCM registration in flight without delaying app startup. */
    fun scheduleFcmRegistration(tokenOverride: String? = null, reason: String = "background") {
        // Example: with a job active and no override, nothing is launched. With an override, a new
        // job always launches and waits on the mutex behind the current one, and
        // fcmRegistrationJob then points at the new job.
        if (tokenOverride != null || fcmRegistrationJob?.isActive != true) {
            // Runs on IO so network and preference work stay off the main thread.
            fcmRegistrationJob = applicationScope.launch(Dispatchers.IO) {
                Log.d(TAG, "FCM registration requested: $reason")
                registerFcmToken(tokenOverride)
            }
        }
    }

    /**
     * Start the Realtime Supervisor foreground service.
     */
    fun startSyncService(): Boolean {
        // Returns false rather than throwing, so ensureForegroundMessagingPipeline can record the
        // start as blocked.
        return try {
            val intent = Intent(this, RealtimeSupervisorService::class.java).apply {
                action = "com.miravo.xentrop.action.START_REALTIME_SUPERVISOR"
            }
            // startForegroundService requires the service to call startForeground soon after it
            // starts.
            startForegroundService(intent)
            true
        } catch (e: Exception) {
            // startForegroundService() throws when the OS denies the FGS start.
            // Return false so callers can decide the right UX rather than crashing.
            Log.w(TAG, "Cannot start sync FGS: ${e.message}")
            false
        }
    }

    /**
     * Only the message realtime connection is rebound. The call realtime connection is left as it
     * is.
     */
    fun rebindMessageRealtime(reason: String) {
        Log.i(TAG, "Rebinding message realtime: $reason")
        realtimeConnection.rebind()
        // recordAsync writes on applicationScope, so this function does not suspend and can be
        // called from non-coroutine code.
        wakeupLedger.recordAsync(
            applicationScope,
            source = "app",
            category = "message_sync",
            event = "message_realtime_rebind_requested",
            status = "started",
            details = WakeupLedger.details("reason" to reason)
        )
    }

    /**
     * Example: wakeup 1 takes the lock and runs a pass. Wakeup 2 arrives during that pass, fails
     * tryLock, sets the flag and returns. When pass 1 ends, the do-while sees the flag, clears it
     * and runs pass 2. Every pass reuses the holder's correlation id.
     */
    private suspend fun handleRealtimeBlobWakeup(mailboxId: String) {
        val correlationId = WakeupLedger.newCorrelationId()
        wakeupLedger.record(
            correlationId = correlationId,
            source = "websocket",
            category = "message_sync",
            event = "websocket_wakeup_received",
            status = "succeeded",
        )
        // A non-suspending tryLock lets extra wakeups return at once instead of queuing.
        if (!realtimeWakeupMutex.tryLock()) {
            realtimeWakeupRequestedWhileRunning = true
            Log.d(TAG, "Coalesced realtime wakeup")
            wakeupLedger.record(
                correlationId = correlationId,
                source = "websocket",
                category = "message_sync",
                event = "websocket_wakeup_coalesced",
                status = "skipped",
            )
            return
        }
        while (true) {
            try {
                do {
                    // The flag is cleared before each pass, so only wakeups that arrive during the
                    // pass cause another iteration.
                    realtimeWakeupRequestedWhileRunning = false
                    try {
                        wakeupLedger.record(
                            correlationId = correlationId,
                            source = "websocket",
                            category = "call_sync",
                            event = "call_priority_sync_started",
                            status = "started",
                        )
                        // Call-critical delivery first; the full sync is deferred.
                        val callResult = messagingService.syncCallCriticalInbox()
                        // A failed call sync is recorded with processed 0, because getOrDefault
                        // returns the default when the result is a failure.
                        wakeupLedger.record(
                            correlationId = correlationId,
                            source = "websocket",
                            category = "call_sync",
                            event = if (callResult.isSuccess) "call_priority_sync_completed" else "call_priority_sync_failed",
                            status = if (callResult.isSuccess) "succeeded" else "failed",
                            reason = if (callResult.isSuccess) null else "call_priority_sync_failed",
                            details = WakeupLedger.details(
                                "processed" to callResult.getOrDefault(0),
                                "error" to callResult.exceptionOrNull()?.message,
                            ),
                        )
                        // Recorded as started even though the full sync only begins after the
                        // debounce delay.
                        wakeupLedger.record(
                            correlationId = correlationId,
                            source = "websocket",
                            category = "message_sync",
                            event = "message_full_sync_deferred",
                            status = "started",
                            details = WakeupLedger.details("inboxProcessed" to callResult.getOrDefault(0)),
                        )
                        // Each pass schedules a full sync, and the pending job absorbs any
                        // repeated requests.
                        scheduleDeferredRealtimeFullSync()
                    } catch (e: Exception) {
                        // Failures are logged and recorded, and the loop still checks the flag, so
                        // a later wakeup can retry.
                        Log.w(TAG, "Realtime wakeup sync failed: ${e.message}")
                        wakeupLedger.record(
                            correlationId = correlationId,
                            source = "websocket",
                            category = "message_sync",
                            event = "message_sync_failed",
                            status = "failed",
                            reason = "websocket_sync_failed",
                            details = WakeupLedger.details("error" to e.message),
                        )
                    }
                } while (realtimeWakeupRequestedWhileRunning)
            } finally {
                // The lock is released in finally, so an exception or cancellation cannot leave
                // later wakeups permanently coalesced.
                realtimeWakeupMutex.unlock()
            }
            // A wakeup that set the flag after the last check but before the unlock gets one more
            // pass here, unless another caller already holds the lock.
            if (!realtimeWakeupRequestedWhileRunning || !realtimeWakeupMutex.tryLock()) return
        }
    }

    /**
     * Example: passes at 0 ms and 800 ms both call this. The second finds the first job active and
     * returns, so a single syncAll starts at about 1500 ms.
     */
    private fun scheduleDeferredRealtimeFullSync() {
        // A check-then-launch on a @Volatile field. Only an active job suppresses a new launch.
        if (deferredRealtimeFullSyncJob?.isActive == true) return
        deferredRealtimeFullSyncJob = applicationScope.launch {
            try {
                // Cancellation during the delay skips the sync, and finally still clears the job
                // field.
                kotlinx.coroutines.delay(REALTIME_FULL_SYNC_DEBOUNCE_MS)
                val correlationId = WakeupLedger.newCorrelationId()
                try {
                    wakeupLedger.record(
                        correlationId = correlationId,
                        source = "websocket",
                        category = "message_sync",
                        event = "message_deferred_full_sync_started",
                        status = "started",
                    )
                    // syncAll returns a Result, and a failure inside it is reported through that
                    // result rather than by throwing.
                    val result = messagingService.syncAll()
                    wakeupLedger.record(
                        correlationId = correlationId,
                        source = "websocket",
                        category = "message_sync",
                        event = if (result.isSuccess) "message_deferred_full_sync_completed" else "message_deferred_full_sync_failed",
                        status = if (result.isSuccess) "succeeded" else "failed",
                        reason = if (result.isSuccess) null else "deferred_full_sync_failed",
                        details = WakeupLedger.details(
                            "processed" to result.getOrDefault(0),
                            "error" to result.exceptionOrNull()?.message,
                        ),
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "Deferred realtime full sync failed: ${e.message}")
                    wakeupLedger.record(
                        correlationId = correlationId,
                        source = "websocket",
                        category = "message_sync",
                        event = "message_deferred_full_sync_failed",
                        status = "failed",
                        reason = "deferred_full_sync_exception",
                        details = WakeupLedger.details("error" to e.message),
                    )
                }
            } finally {
                // Cleared in finally so that the next wakeup can schedule a new full sync.
                deferredRealtimeFullSyncJob = null
            }
        }
    }

    /**
     * Converge cold-start realtime against the current effective call-readiness
     * state. Returns true when the supervisor start was requested.
     */
    suspend fun ensureForegroundMessagingPipeline(
        correlationId: String = WakeupLedger.newCorrelationId(),
        source: String = "app",
    ): Boolean {
        // Without an identity, none of the later steps run, including relay id creation, realtime
        // connect and FCM registration.
        if (!cryptoManager.hasIdentity()) {
            Log.d(TAG, "ensureMessagingPipeline: skip — no identity")
            wakeupLedger.record(correlationId, source, "fgs", "supervisor_start_skipped", "skipped", reason = "no_identity")
            return false
        }

        // Guarantee a relayId exists, then connect best-effort and publish the token
        // before the call-readiness check.
        ensureRelayId()
        // Message realtime connects before the readiness check, so messages wake up even when call
        // readiness is off.
        connectMessageRealtimeBestEffort(correlationId, source)
        // Returns without waiting. Registration runs in its own job.
        scheduleFcmRegistration(reason = "ensure_pipeline")

        // Returning false here means only that no supervisor was requested. The realtime
        // connection and push registration started above stay in place.
        if (!preferences.getKeepCallsReady()) {
            Log.d(TAG, "ensureMessagingPipeline: call readiness disabled; keeping message wake paths active")
            wakeupLedger.record(correlationId, source, "fgs", "supervisor_start_skipped", "skipped", reason = "call_readiness_disabled")
            return false
        }

        // startSyncService already returns false on its own failures. The outer catch also covers
        // failures of the Main-thread switch itself.
        val supervisorStarted = try {
            // The foreground-service start is issued from the main thread.
            withContext(Dispatchers.Main) { startSyncService() }
        } catch (e: Exception) {
            Log.w(TAG, "ensureMessagingPipeline FGS: ${e.message}")
            false
        }
        // Whether the start was requested or blocked, the outcome is written to the ledger under
        // the same correlation id.
        wakeupLedger.record(
            correlationId,
            source,
            "fgs",
            if (supervisorStarted) "supervisor_start_requested" else "supervisor_start_blocked",
            if (supervisorStarted) "started" else "blocked",
            reason = if (supervisorStarted) null else "supervisor_start_blocked"
        )
        Log.d(TAG, "ensureMessagingPipeline: supervisor owns realtime transports")
        // True only means the start intent was accepted, not that the service is running yet.
        return supervisorStarted
    }

    /**
     * Connect failures are recorded, not rethrown, so the pipeline continues with FCM
     * registration.
     */
    private suspend fun connectMessageRealtimeBestEffort(correlationId: String, source: String) {
        try {
            // The ledger says "requested", because a return from connect is not shown to mean the
            // socket is open.
            realtimeConnection.connect()
            wakeupLedger.record(correlationId, source, "message_sync", "message_realtime_connect_requested", "started")
        } catch (e: Exception) {
            Log.w(TAG, "Message realtime connect failed: ${e.message}")
            wakeupLedger.record(
                correlationId = correlationId,
                source = source,
                category = "message_sync",
                event = "message_realtime_connect_failed",
                status = "failed",
                reason = "message_realtime_connect_failed",
                details = WakeupLedger.details("error" to e.message),
            )
        }
    }

    /** Reinitialize relay and messaging state after a restored account arrives. */
    suspend fun reinitializeRuntimeAfterRestore() {
        // All restore work runs on IO, and the caller suspends until the recovery job has been
        // scheduled.
        withContext(Dispatchers.IO) {
            Log.i(TAG, "Reinitializing runtime after account restore")

            val envConfig = preferences.getEnvironmentConfig()
            val relayId = preferences.getRelayId()
            // This is the same rule as ensureRelayId: an existing non-blank id is kept.
            if (relayId.isNullOrBlank()) {
                preferences.setRelayId(UUID.randomUUID().toString())
            }

            // The socket is dropped before the environment switch so it does not stay on the old
            // relay. The later pipeline run in recovery reconnects it.
            realtimeConnection.disconnect()
            relayClient.switchEnvironment(envConfig.relayUrl, envConfig.certPin)
            // Messaging is reinitialized against the restored database and keys before the
            // mailboxes are repaired.
            messagingService.initialize()
            // Mailbox repair finishes before recovery is scheduled, so the recovery sync polls the
            // updated mailboxes.
            repairRestoredConversationMailboxes()
            schedulePostRestoreRecovery(reason = "post_restore")
        }
    }

    /**
     * Only direct conversations are touched. Groups, saved messages and contactless rows are
     * filtered out.
     */
    private suspend fun repairRestoredConversationMailboxes() {
        // runCatching catches any Throwable, so one failure stops the remaining conversations and
        // is only logged.
        runCatching {
            val restoredConversations = database.conversationDao().getAllConversationsSync()
            restoredConversations
                .filter { !it.isSavedMessages && !it.isGroup && it.contactId != null }
                .forEach { conversation ->
                    if (!messagingService.directCrypto.updateMailboxForConversation(conversation.id)) {
                        // Only the first 8 characters of the id are logged.
                        Log.w(
                            TAG,
                            "Post-restore mailbox repair skipped for ${conversation.id.take(8)}"
                        )
                    }
                }
        }.onFailure { error ->
            Log.w(TAG, "Post-restore mailbox repair deferred: ${error.message}")
        }
    }

    /**
     * Any failure, including a cancellation exception caught by runCatching, is logged with the
     * caller's reason and not rethrown.
     */
    suspend fun refreshMissingContactAvatarsBestEffort(reason: String) {
        runCatching {
            contactAvatarService.refreshMissingAvatars()
        }.onFailure { error ->
            Log.w(TAG, "Contact avatar refresh deferred during $reason: ${error.message}")
        }
    }

    /**
     * This is a single-flight guard. A second restore while recovery is running is skipped rather
     * than queued.
     */
    private fun schedulePostRestoreRecovery(reason: String) {
        if (postRestoreRecoveryJob?.isActive == true) {
            Log.d(TAG, "Post-restore recovery already running; skip duplicate $reason")
            return
        }

        // The job clears its own field in finally, so a later restore can schedule recovery again.
        postRestoreRecoveryJob = applicationScope.launch(Dispatchers.IO) {
            try {
                runPostRestoreRecovery(reason)
            } finally {
                postRestoreRecoveryJob = null
            }
        }
    }

    /**
     * The steps run in order: profile assets, identity check, pipeline, outbox drain, full sync.
     * Each step is isolated so one failure does not skip the next.
     */
    private suspend fun runPostRestoreRecovery(reason: String) {
        Log.i(TAG, "Starting post-restore background recovery: $reason")

        // Profile assets are restored even without an identity, because the identity check comes
        // after this call.
        hydrateRestoredProfileAssets()

        if (!cryptoManager.hasIdentity()) return
        runCatching {
            ensureForegroundMessagingPipeline(source = "app")
        }.onFailure { error ->
            Log.w(TAG, "Post-restore messaging pipeline deferred: ${error.message}")
        }
        runCatching {
            // The outbox is drained before syncing, so queued outgoing messages are sent before
            // inbound processing.
            messagingService.outboxManager.drainOutbox()
        }.onFailure { error ->
            Log.w(TAG, "Post-restore outbox drain deferred: ${error.message}")
        }
        runCatching {
            messagingService.syncAll()
        }.onFailure { error ->
            Log.w(TAG, "Post-restore sync deferred: ${error.message}")
        }
    }

    /**
     * Avatars are refreshed first, then the user's own photo is restored only when no local copy
     * exists.
     */
    private suspend fun hydrateRestoredProfileAssets() {
        refreshMissingContactAvatarsBestEffort(reason = "post_restore")

        runCatching {
            // runCatching is inline, so these returns leave hydrateRestoredProfileAssets entirely
            // and skip the failure log.
            val currentUri = preferences.userProfilePhotoUri.first()
            // An existing local file means there is nothing to download.
            if (!currentUri.isNullOrBlank() && File(currentUri).exists()) return

            // Both a blob id and a download token are needed. Without either, the function returns
            // quietly.
            val blobId = preferences.profilePhotoBlobId.first()?.takeIf { it.isNotBlank() } ?: return
            val downloadToken = preferences.profilePhotoDownloadToken.first()?.takeIf { it.isNotBlank() } ?: return
            // getOrThrow turns download and save failures into exceptions that the onFailure log
            // handles.
            val bitmap = profileSyncService.downloadOwnProfilePhoto(blobId, downloadToken).getOrThrow()
            val localUri = profilePhotoService.saveBitmap(bitmap).getOrThrow()
            // The bitmap is recycled only after it has been saved to disk.
            if (!bitmap.isRecycled) bitmap.recycle()
            // The URI is stored last, so a failed download or save leaves the previous value in
            // place.
            preferences.setUserProfilePhotoUri(localUri)
        }.onFailure { error ->
            Log.w(TAG, "Post-restore profile photo hydration deferred: ${error.message}")
        }
    }

    /**
     * Stop the Realtime Supervisor foreground service.
     */
    fun stopSyncService() {
        // Stopping is requested through a stop action delivered by startService, so the service
        // itself handles shutdown.
        val intent = Intent(this, RealtimeSupervisorService::class.java).apply {
            action = "com.miravo.xentrop.action.STOP_REALTIME_SUPERVISOR"
        }
        // A plain startService is used because this intent only delivers the stop action to the
        // service.
        startService(intent)
    }

    /**
     * Schedule the message sync worker, apply the backup schedule and start
     * the network observer.
     */
    private fun startRobustnessServices() {
        // Schedule the message sync worker
        com.miravo.xentrop.service.MessageSyncWorker.schedule(this)
        // Apply the user's backup schedule on startup.
        applicationScope.launch(Dispatchers.IO) {
            // The stored schedule name is parsed with fromWireName and applied off the main thread
            // on each process start.
            com.miravo.xentrop.service.backup.BackupScheduler().applySchedule(
                this@XentropApp,
                com.miravo.xentrop.service.backup.BackupSchedule.fromWireName(
                    preferences.getBackupSchedule()
                )
            )
        }

        // The callbacks stay registered for the life of the process.
        networkObserver.start(
            onAvailable = {
                Log.i(TAG, "Network available — reconnecting + draining outbox")
                callManager.onNetworkAvailableForCall()
                applicationScope.launch {
                    startRobustnessServicesWork(this@XentropApp)
                }
            },
            onLost = {
                Log.i(TAG, "Network lost")
            },
        )
    }

    /**
     * Create Android notification channels.
     * Must be done before showing any notifications.
     */
    private fun createNotificationChannels() {
        // The !! turns a missing NotificationManager into an immediate crash during onCreate.
        val notificationManager = getSystemService(NotificationManager::class.java)!!

        // Messages - high priority, makes sound
        val messagesChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            getString(R.string.notification_channel_messages),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // The description is a literal string, while the channel name comes from resources.
            description = "New message notifications"
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        // Foreground service - minimal importance, silent
        val serviceChannel = NotificationChannel(
            CHANNEL_SERVICE,
            getString(R.string.notification_channel_service),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Background sync service"
            setShowBadge(false)
            // Passing null sound and null attributes makes this channel silent.
            setSound(null, null)
            enableVibration(false)
        }

        // Call readiness - low importance, silent, hidden on the lock screen
        val readinessChannel = NotificationChannel(
            CHANNEL_CALL_READINESS,
            "Call Readiness",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps calls ready"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
            // VISIBILITY_SECRET hides this channel's notifications on the lock screen.
            lockscreenVisibility = android.app.Notification.VISIBILITY_SECRET
        }

        val callsChannel = NotificationChannel(
            CHANNEL_CALLS,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming call notifications"
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        val missedCallsChannel = NotificationChannel(
            CHANNEL_MISSED_CALLS,
            "Missed Calls",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Missed call notifications"
            // This channel keeps default importance but has no sound and no vibration.
            setSound(null, null)
            enableVibration(false)
            setShowBadge(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        // Foreground call lifecycle - high importance, silent
        val callNotificationChannel = NotificationChannel(
            CHANNEL_CALL_LIFECYCLE,
            "Call Lifecycle",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // High importance with no sound, so call lifecycle notifications can surface
            // prominently without making noise.
            description = "Foreground call lifecycle"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        // Delete retired channels, then create the current channels in one call.
        notificationManager.deleteNotificationChannel("service")
        // Deleting ids that are no longer in use removes them from the app's notification
        // settings.
        notificationManager.deleteNotificationChannel("xentrop_persistent")
        notificationManager.deleteNotificationChannel("calls")
        // The ongoing-call channel is only ever deleted here, never created.
        notificationManager.deleteNotificationChannel(CHANNEL_ONGOING_CALL)

        // Voice-note playback controls - low importance, silent
        val voiceNoteChannel = NotificationChannel(
            CHANNEL_VOICE_NOTE,
            getString(R.string.notification_channel_voice_note),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Voice message playback controls"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }

        // Creating a channel whose id already exists does not change its importance or sound, so
        // running this again is safe.
        notificationManager.createNotificationChannels(
            listOf(
                messagesChannel,
                serviceChannel,
                readinessChannel,
                callsChannel,
                missedCallsChannel,
                callNotificationChannel,
                voiceNoteChannel,
            )
        )
    }

    /** Recreate the notification channels. */
    fun repairNotificationChannels() {
        // Re-runs the full create-and-delete pass, including removal of the retired channel ids.
        createNotificationChannels()
    }
}
