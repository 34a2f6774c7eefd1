/*
 * Tracks whether the app holds RECORD_AUDIO and asks the user for it.
 * rememberMicrophonePermissionState checks the grant once, then attaches a permission launcher
 * whose answer is written back into hasPermission. requestPermission works only after that wiring
 * is in place.
 */
package com.miravo.xentrop.ui.components.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Microphone permission for voice notes. [hasPermission] is observable state, updated when the
 * system dialog answers; [requestPermission] shows that dialog.
 */
@Stable
class MicrophonePermissionState internal constructor(initiallyGranted: Boolean) {
    var hasPermission by mutableStateOf(initiallyGranted)
        internal set

    /**
     * Null until rememberMicrophonePermissionState sets it, so a request made before that does
     * nothing.
     */
    internal var launcher: ManagedActivityResultLauncher<String, Boolean>? = null

    fun requestPermission() {
        launcher?.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** Remembers a [MicrophonePermissionState] wired to this composition's permission launcher. */
@Composable
fun rememberMicrophonePermissionState(): MicrophonePermissionState {
    val context = LocalContext.current
    // Remembered without keys, so the grant check runs only once; after that, only the launcher's
    // result changes the value.
    val state = remember { MicrophonePermissionState(isMicrophoneGranted(context)) }
    // Assigned again on every recomposition. The callback writes both grants and denials, so a
    // refusal sets hasPermission to false.
    state.launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        state.hasPermission = granted
    }
    return state
}

private fun isMicrophoneGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
