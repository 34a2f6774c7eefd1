package com.miravo.xentrop.ui.screens.call

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.service.call.CallManager
import com.miravo.xentrop.service.call.CallNetworkQuality
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.theme.Ton618Dark
import kotlinx.coroutines.delay

private const val TAG = "CallScreen"

/** Dim, thin status text colour of the call screen. */
private val TextDim = Ton618Dark.TextSecondary
private val HangupRed = Color(0xFFE5484D)
private val AnswerGreen = Color(0xFF30A46C)

/**
 * The call screen for one call: incoming (answer or reject), outgoing (ringing) and active (mute,
 * speaker, video, hang up). It attaches to the call that [CallViewModel] finds for [callId], or
 * places the outgoing call when none exists yet.
 */
@Composable
fun CallScreen(
    conversationId: String,
    callId: String,
    isVideoCall: Boolean,
    isOutgoing: Boolean,
    callerName: String,
    onCallEnded: () -> Unit,
    onDismissCall: () -> Unit = {},
    onUnlockForCall: () -> Unit = {},
    viewModel: CallViewModel = viewModel(),
) {
    val context = LocalContext.current
    val callState by viewModel.callState.collectAsState()
    val currentCall by viewModel.currentCall.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val isSpeakerOn by viewModel.isSpeakerOn.collectAsState()
    val isVideoEnabled by viewModel.isVideoEnabled.collectAsState()
    val networkQuality by viewModel.callNetworkQuality.collectAsState()
    val avatarUrl by viewModel.avatarUrl.collectAsState()
    val latestCallStateDelegate = rememberUpdatedState(callState)
    val latestOnCallEnded by rememberUpdatedState(onCallEnded)

    LaunchedEffect(conversationId, callId) {
        viewModel.initCall(conversationId, callId, isVideoCall, isOutgoing)
        viewModel.noteCallUiShown("call_screen_shown")
    }

    // Keyed on Unit, so the effect is set up once per entry into composition and onDispose runs
    // only when the screen leaves.
    DisposableEffect(Unit) {
        onDispose {
            // Screen left composition before the call ended.
            if (latestCallStateDelegate.value != CallManager.CallState.ENDED) {
                // State is read at disposal time, so the latest call state decides, not the state
                // captured at composition.
                viewModel.noteCallUiHidden("call_screen_disposed")
            }
        }
    }

    // The screen hands back once the call it showed is over; a screen still placing its call has
    // seen no call yet and waits for it.
    var sawCall by remember { mutableStateOf(false) }
    LaunchedEffect(callState, currentCall) {
        if (currentCall != null) sawCall = true
        if (sawCall && currentCall == null &&
            (callState == CallManager.CallState.ENDED || callState == CallManager.CallState.IDLE)
        ) {
            delay(1500)
            latestOnCallEnded()
        }
    }

    val outgoing = currentCall?.isOutgoing ?: isOutgoing
    val ctrlMode = when (callState) {
        CallManager.CallState.INCOMING_RINGING -> CtrlMode.INCOMING
        CallManager.CallState.OUTGOING_RINGING -> CtrlMode.OUTGOING
        CallManager.CallState.CONNECTING,
        CallManager.CallState.CONNECTED,
        CallManager.CallState.RECONNECTING -> CtrlMode.ACTIVE
        CallManager.CallState.IDLE -> if (outgoing && !sawCall) CtrlMode.OUTGOING else CtrlMode.NONE
        CallManager.CallState.ENDED -> CtrlMode.NONE
    }
    val statusText = when (callState) {
        CallManager.CallState.INCOMING_RINGING -> if (isVideoCall) "INCOMING VIDEO CALL" else "INCOMING CALL"
        CallManager.CallState.OUTGOING_RINGING -> "RINGING"
        CallManager.CallState.CONNECTING -> "CONNECTING"
        CallManager.CallState.CONNECTED -> formatCallDuration(duration)
        CallManager.CallState.RECONNECTING -> "RECONNECTING"
        CallManager.CallState.ENDED -> "CALL ENDED"
        CallManager.CallState.IDLE -> if (outgoing && !sawCall) "CALLING" else "CALL ENDED"
    }

    val micOk = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    val acceptOrBlock: () -> Unit = {
        if (micOk) {
            // Without mic permission the call is never accepted. Keyguard dismissal is requested
            // before accepting.
            onUnlockForCall()
            viewModel.acceptCall("call_screen_accept")
        } else {
            // The denied case is recorded with both ids and direction instead of accepting.
            viewModel.recordCallPermissionBlocked(conversationId, callId, outgoing)
        }
    }
    // A lambda, so rejectCall runs only when it is invoked, never during composition.
    val rejectCall: () -> Unit = { viewModel.rejectCall() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Ton618Dark.VoidBlack)
    ) {
        val showVideo = isVideoCall && callState == CallManager.CallState.CONNECTED
        if (showVideo) {
            CallVideoSurfaces(
                onSurfacesReady = { preview, render ->
                    runCatching { viewModel.startVideoRelay(preview, render) }
                        .onFailure { Log.w(TAG, "Video relay start failed: ${it.message}") }
                }
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            if (!showVideo) {
                TerraAvatar(
                    displayName = callerName,
                    size = TerraAvatarSize.XLarge,
                    imageUrl = avatarUrl,
                )
                Spacer(Modifier.height(20.dp))
            }
            Text(
                text = callerName,
                color = Ton618Dark.TextPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Light,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            AnimatedContent(
                targetState = statusText,
                transitionSpec = CallStatusTransition(),
                label = "callStatus",
            ) { text ->
                Text(
                    text = text,
                    color = TextDim,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.W200,
                    letterSpacing = 3.sp,
                    textAlign = TextAlign.Center
                )
            }
            if (callState == CallManager.CallState.CONNECTED && networkQuality != CallNetworkQuality.UNKNOWN) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = when (networkQuality) {
                        CallNetworkQuality.GOOD -> "Good connection"
                        CallNetworkQuality.FAIR -> "Fair connection"
                        else -> "Poor connection"
                    },
                    color = Ton618Dark.TextTertiary,
                    fontSize = 12.sp,
                )
            }

            Spacer(Modifier.weight(1f))

            when (ctrlMode) {
                CtrlMode.INCOMING -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    CallControlButton(Icons.Filled.CallEnd, "Decline", HangupRed, onClick = rejectCall)
                    CallControlButton(Icons.Filled.Call, "Answer", AnswerGreen, onClick = acceptOrBlock)
                }
                CtrlMode.OUTGOING -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    CallControlButton(
                        if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        if (isMuted) "Unmute" else "Mute",
                        toggleFill(isMuted),
                        onClick = { viewModel.toggleMute() },
                    )
                    CallControlButton(Icons.Filled.CallEnd, "End", HangupRed, onClick = { viewModel.hangup() })
                    CallControlButton(
                        Icons.AutoMirrored.Filled.VolumeUp,
                        "Speaker",
                        toggleFill(isSpeakerOn),
                        onClick = { viewModel.toggleSpeaker() },
                    )
                }
                CtrlMode.ACTIVE -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        CallControlButton(
                            if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                            if (isMuted) "Unmute" else "Mute",
                            toggleFill(isMuted),
                            onClick = { viewModel.toggleMute() },
                        )
                        CallControlButton(
                            Icons.AutoMirrored.Filled.VolumeUp,
                            "Speaker",
                            toggleFill(isSpeakerOn),
                            onClick = { viewModel.toggleSpeaker() },
                        )
                        if (isVideoCall) {
                            CallControlButton(
                                if (isVideoEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                                "Video",
                                toggleFill(!isVideoEnabled),
                                onClick = {
                                    runCatching { viewModel.toggleVideo() }
                                        .onFailure { Log.w(TAG, "Video toggle failed: ${it.message}") }
                                },
                            )
                            CallControlButton(
                                Icons.Filled.Cameraswitch,
                                "Flip",
                                toggleFill(false),
                                onClick = {
                                    runCatching { viewModel.switchCamera() }
                                        .onFailure { Log.w(TAG, "Camera switch failed: ${it.message}") }
                                },
                            )
                        }
                    }
                    Spacer(Modifier.height(28.dp))
                    CallControlButton(Icons.Filled.CallEnd, "End", HangupRed, onClick = { viewModel.hangup() })
                }
                CtrlMode.NONE -> Unit
            }

            if (ctrlMode == CtrlMode.INCOMING || ctrlMode == CtrlMode.ACTIVE) {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = "Hide",
                    color = Ton618Dark.TextTertiary,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable {
                            viewModel.minimizeCallUi()
                            onDismissCall()
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
    }
}

@Composable
private fun CallControlButton(
    icon: ImageVector,
    label: String,
    fill: Color,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(fill)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(text = label, color = TextDim, fontSize = 12.sp)
    }
}

private fun toggleFill(on: Boolean): Color =
    if (on) Color.White.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.10f)

/** Whole minutes and seconds, with hours once the call passes one: 75 gives "01:15". */
private fun formatCallDuration(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val r = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, r) else "%02d:%02d".format(m, r)
}

/**
 * The remote video fills the screen and the local preview sits in a corner; the relay starts once
 * both surfaces exist.
 */
@Composable
private fun CallVideoSurfaces(onSurfacesReady: (android.view.Surface, android.view.Surface) -> Unit) {
    var previewSurface by remember { mutableStateOf<android.view.Surface?>(null) }
    var renderSurface by remember { mutableStateOf<android.view.Surface?>(null) }
    val latestReady by rememberUpdatedState(onSurfacesReady)
    LaunchedEffect(previewSurface, renderSurface) {
        val preview = previewSurface ?: return@LaunchedEffect
        val render = renderSurface ?: return@LaunchedEffect
        latestReady(preview, render)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx -> surfaceViewReporting(ctx) { renderSurface = it } },
        )
        AndroidView(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(16.dp)
                .size(width = 110.dp, height = 160.dp)
                .clip(RoundedCornerShape(14.dp)),
            factory = { ctx ->
                surfaceViewReporting(ctx) { previewSurface = it }.apply { setZOrderMediaOverlay(true) }
            },
        )
    }
}

private fun surfaceViewReporting(
    context: android.content.Context,
    onSurface: (android.view.Surface?) -> Unit,
): SurfaceView = SurfaceView(context).apply {
    holder.addCallback(object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) = onSurface(holder.surface)
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
        override fun surfaceDestroyed(holder: SurfaceHolder) = onSurface(null)
    })
}
