/*
 * Backs the call screen by passing through CallManager's state flows and forwarding the user's
 * actions to CallManager. initCall must run first. It loads the contact's avatar and, at the same
 * time, either attaches to a call that is already active or starts a new outgoing one. Most
 * actions run in viewModelScope, so any that are still pending are cancelled when the ViewModel is
 * cleared. Avatar and answer results are held in this class's own flows.
 */
package com.miravo.xentrop.ui.screens.call

import android.hardware.camera2.CameraAccessException
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.call.CallAudioRouter
import com.miravo.xentrop.service.call.CallManager
import com.miravo.xentrop.service.call.CallNetworkQuality
import com.miravo.xentrop.service.reliability.WakeupLedger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CallViewModel : ViewModel() {

    companion object {
        private const val TAG = "CallViewModel"
        /**
         * Call id the screen receives for an outgoing call whose real id is not yet known;
         * initCall matches it against an active outgoing call in the same conversation.
         */
        private const val OUTGOING_PLACEHOLDER_CALL_ID = "outgoing"
    }

    private val app = XentropApp.instance
    /**
     * A getter, so each use reads app.callManager again rather than keeping a reference.
     */
    private val callManager get() = app.callManager

    // Track whether initialization has already been done
    private var initialized = false

    /**
     * Read once at construction, unlike currentCall below, which reads callManager on every
     * access.
     */
    val callState: StateFlow<CallManager.CallState> = callManager.callState
    val currentCall: StateFlow<CallManager.CallInfo?> get() = callManager.currentCall
    val duration: StateFlow<Long> = callManager.duration
    val isMuted: StateFlow<Boolean> = callManager.isMuted
    val isSpeakerOn: StateFlow<Boolean> = callManager.isSpeakerOn
    val audioDevice: StateFlow<CallAudioRouter.AudioDevice> = callManager.audioDevice
    val isVideoEnabled: StateFlow<Boolean> = callManager.isVideoEnabled
    val callNetworkQuality: StateFlow<CallNetworkQuality> = callManager.callNetworkQuality

    /** Avatar image URL for the call screen (null = show initials) */
    private val _avatarUrl = MutableStateFlow<String?>(null)
    val avatarUrl: StateFlow<String?> = _avatarUrl.asStateFlow()

    /**
     * Holds the outcome of the most recent acceptCall; it stays null until the first accept
     * finishes.
     */
    private val _lastAnswerResult = MutableStateFlow<CallManager.AnswerResult?>(null)
    val lastAnswerResult: StateFlow<CallManager.AnswerResult?> =
        _lastAnswerResult.asStateFlow()

    fun initCall(
        conversationId: String,
        callId: String,
        isVideo: Boolean,
        isOutgoing: Boolean
    ) {
        // Later calls return at once, even with other arguments, so the ViewModel stays bound to
        // the conversation and call from its first initCall.
        if (initialized) {
            return
        }
        initialized = true

        // The avatar lookup, including any download, runs alongside the call start and does not
        // delay it.
        viewModelScope.launch {
            // Load avatar for the contact
            launch {
            // Runs as a child coroutine, so the call-attach logic below does not wait for database
            // or network work. The outer catch keeps lookup errors from failing the parent
            // coroutine.
            try {
                val conv = app.database.conversationDao().getConversation(conversationId)
                val contactId = conv?.contactId
                if (contactId != null) {
                    val contact = app.database.contactDao().getContact(contactId)
                    android.util.Log.d(TAG, "Avatar lookup: contactId=$contactId avatarUrl=${contact?.avatarUrl} blobId=${contact?.avatarBlobId}")
                    // First: check DB path
                    val dbPath = contact?.avatarUrl
                    // A stored path counts only if the file still exists; a stale path falls
                    // through to the cache check.
                    if (!dbPath.isNullOrBlank() && java.io.File(dbPath).exists()) {
                        _avatarUrl.value = dbPath
                        android.util.Log.d(TAG, "Avatar found at DB path: $dbPath")
                    }
                    // Fallback: check cache file
                    if (_avatarUrl.value == null) {
                        val cachedPath = app.contactAvatarService.getCachedAvatarPath(contactId)
                        if (cachedPath != null) {
                            _avatarUrl.value = cachedPath
                            android.util.Log.d(TAG, "Avatar found in cache: $cachedPath")
                        }
                    }
                    // Last resort: download from blob
                    val blobId = contact?.avatarBlobId
                    val dlToken = contact?.avatarDownloadToken
                    // Downloads only when nothing was found locally and both the blob id and the
                    // download token are non-blank; a failed download leaves the avatar null, so
                    // initials are shown.
                    if (_avatarUrl.value == null && contact != null && !blobId.isNullOrBlank() && !dlToken.isNullOrBlank()) {
                        try {
                            android.util.Log.d(TAG, "Downloading avatar")
                            val result = app.contactAvatarService.fetchAndCacheAvatar(
                                contact, blobId, dlToken
                            )
                            if (result.isSuccess) {
                                _avatarUrl.value = result.getOrNull()
                                android.util.Log.d(TAG, "Avatar downloaded: ${_avatarUrl.value}")
                            } else {
                                android.util.Log.w(TAG, "Avatar download failed: ${result.exceptionOrNull()?.message}")
                            }
                        } catch (e: Exception) {
                            android.util.Log.w(TAG, "Avatar download exception: ${e.message}")
                        }
                    }
                    if (_avatarUrl.value == null) {
                        android.util.Log.d(TAG, "No avatar available for contact $contactId — showing initials")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Could not load avatar: ${e.message}")
            }
            }

            // Example: callId "outgoing" with an active outgoing call in the same conversation
            // attaches to it; a matching real callId attaches whatever the direction.
            val existingCall = callManager.currentCall.value
            if (existingCall != null &&
                (existingCall.callId == callId ||
                    (callId == OUTGOING_PLACEHOLDER_CALL_ID &&
                        existingCall.isOutgoing &&
                        existingCall.conversationId == conversationId))
            ) {
                Log.i(TAG, "Attached to active call: ${existingCall.callId}")
                return@launch
            }
            // A different active call blocks a new outgoing call. An incoming screen with no match
            // falls through but starts nothing, because only the outgoing branch below places a
            // call.
            if (existingCall != null && isOutgoing) {
                Log.w(TAG, "Outgoing screen ignored while another call is active: ${existingCall.callId}")
                return@launch
            }

            if (isOutgoing) {
                val result = if (isVideo) {
                    callManager.startVideoCall(conversationId)
                } else {
                    callManager.startVoiceCall(conversationId)
                }
                // Failure is only logged; the screen sees the outcome through callState and
                // currentCall.
                result.onFailure { error ->
                    android.util.Log.e(TAG, "Failed to start call: ${error.message}")
                }
            }
        }
    }

    fun acceptCall(origin: String = "call_screen_accept") {
        viewModelScope.launch {
            // Each accept overwrites the previous result, so a second tap replaces the first
            // outcome.
            _lastAnswerResult.value = callManager.acceptCall(origin = origin)
        }
    }

    fun recordCallPermissionBlocked(
        conversationId: String,
        callId: String,
        isOutgoing: Boolean
    ) {
        // Writes an asynchronous ledger entry in viewModelScope; the direction detail is derived
        // from isOutgoing, and the call itself is left unchanged.
        app.wakeupLedger.recordAsync(
            scope = viewModelScope,
            category = "call",
            source = "telecom",
            event = "call_screen_permission_blocked",
            status = "blocked",
            reason = "microphone_permission_missing",
            callId = callId,
            conversationId = conversationId,
            details = WakeupLedger.details(
                "direction" to if (isOutgoing) "outgoing" else "incoming"
            )
        )
    }

    fun rejectCall() {
        viewModelScope.launch {
            callManager.rejectCall()
        }
    }

    fun hangup() {
        viewModelScope.launch {
            callManager.hangup("call_screen_end_button")
        }
    }

    fun noteCallUiShown(reasonCode: String) {
        callManager.noteCallUiShown(reasonCode)
    }

    /**
     * Reports the UI as hidden under a fixed reason code without ending the call; hangup or
     * rejectCall end it.
     */
    fun minimizeCallUi() {
        callManager.noteCallUiHidden("call_screen_minimized")
    }

    fun noteCallUiHidden(reasonCode: String) {
        callManager.noteCallUiHidden(reasonCode)
    }

    fun toggleMute() {
        callManager.toggleMute()
    }

    fun toggleSpeaker() {
        callManager.toggleSpeaker()
    }

    /**
     * CameraAccessException from CallManager is not caught here and reaches the caller.
     */
    @Throws(CameraAccessException::class)
    fun toggleVideo() {
        callManager.toggleVideo()
    }

    @Throws(CameraAccessException::class)
    fun switchCamera() {
        callManager.switchCamera()
    }

    /**
     * Passes the local preview surface and the remote render surface straight to CallManager;
     * camera errors propagate to the caller.
     */
    @Throws(CameraAccessException::class)
    fun startVideoRelay(previewSurface: android.view.Surface, renderSurface: android.view.Surface) {
        callManager.startVideoRelay(previewSurface, renderSurface)
    }
}
