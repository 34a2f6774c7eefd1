/*
 * Holds the onboarding permission steps and the closing screen. Each permission step gives
 * PermissionStepScaffold an allow action that first checks what the app already holds. If nothing
 * is missing, it moves on at once; otherwise it opens a system prompt or screen through a launcher
 * registered during composition. The launcher's result then decides which of the step's callbacks
 * runs. The screens keep no state of their own, and Context.holds is the one permission check they
 * share.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.miravo.xentrop.ui.components.TerraOnboardingActionScaffold
import com.miravo.xentrop.ui.components.TerraPrimaryButton
import com.miravo.xentrop.ui.components.TerraTextButton
import com.miravo.xentrop.ui.theme.Ton618Dark

/**
 * Asks for permission to post notifications (Android 13 and later; earlier versions need none).
 * onGranted runs only once it is held; a refusal counts as a skip.
 */
@Composable
fun NotificationsPermissionScreen(
    onGranted: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The launcher is registered during composition, before any click can use it. Its result maps
    // straight to the callbacks: granted runs onGranted, and refused runs onSkip.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) onGranted() else onSkip()
    }

    PermissionStepScaffold(
        title = "Notifications",
        subtitle = "Know when a message or a call arrives while Xentrop is closed.",
        allowText = "Allow notifications",
        onAllow = {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.holds(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                // Below Android 13 (TIRAMISU) there is no runtime notification permission, so the
                // step counts as granted. On 13 and later, a permission already held also skips
                // the prompt.
                onGranted()
            } else {
                // Reached only on Android 13 or later when the permission is not held. The answer
                // comes back through permissionLauncher above.
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        },
        onSkip = onSkip,
        onBack = onBack
    ) {
        SetupNote(
            title = "Content stays private",
            body = "Notifications are raised on this phone after a message is decrypted here. You can change this later in Settings."
        )
    }
}

/**
 * Asks for the microphone and camera that calls use. Calls count as ready once the microphone is
 * held; the camera is only needed for video. A refused microphone counts as a skip.
 */
@Composable
fun CallsPermissionScreen(
    onReady: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The result map has entries only for the permissions that were requested. When only the
    // camera was asked for, RECORD_AUDIO is absent, so the current grant is checked instead. For
    // example, if the microphone is held and the camera is refused, the map lacks RECORD_AUDIO,
    // holds returns true and onReady runs.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results[Manifest.permission.RECORD_AUDIO] ?: context.holds(Manifest.permission.RECORD_AUDIO)) onReady() else onSkip()
    }

    // Allow requests only the permissions not yet held. With both held, onReady runs with no
    // prompt; with only the camera missing, only the camera is requested.
    PermissionStepScaffold(
        title = "Calls",
        subtitle = "Allow the microphone and camera so calls connect as soon as you answer.",
        allowText = "Allow microphone and camera",
        onAllow = {
            val missing = CALL_PERMISSIONS.filterNot { context.holds(it) }
            if (missing.isEmpty()) onReady() else permissionLauncher.launch(missing.toTypedArray())
        },
        onSkip = onSkip,
        onBack = onBack
    ) {
        SetupNote(
            title = "Calls and voice notes",
            body = "The microphone is used for calls and voice notes, the camera for video calls and QR codes."
        )
    }
}

/**
 * Asks to leave Xentrop out of battery optimisation, so messages and calls reach it with the screen
 * off. onAllowed runs once the system screen returns (or at once when the exemption is already
 * held); onContinue goes on without it.
 */
@Composable
fun BackgroundReliabilityScreen(
    onAllowed: () -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val exemptionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored. The launcher only reports that the settings screen has
        // closed, so onAllowed runs whatever the user chose there.
        onAllowed()
    }

    PermissionStepScaffold(
        title = "Stay reachable",
        subtitle = "Let Xentrop run in the background so messages and calls arrive with the screen off.",
        allowText = "Keep Xentrop reachable",
        skipText = "Continue without",
        onAllow = {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true) {
                // If the package is already exempt, onAllowed runs without opening settings. If
                // PowerManager is missing, the safe call gives null, which is not true, so the
                // settings screen is requested instead.
                onAllowed()
            } else {
                try {
                    // The package: Uri built from context.packageName makes the system request
                    // about this app.
                    exemptionLauncher.launch(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // Some builds offer no such screen; the step goes on as if it had returned.
                    onAllowed()
                }
            }
        },
        onSkip = onContinue,
        onBack = onBack
    ) {
        SetupNote(
            title = "Battery use",
            body = "Xentrop keeps one quiet connection to your relay. Some phones stop it unless it is exempt from battery optimisation."
        )
    }
}

/**
 * Last step of setup. Its only action finishes onboarding and enters the app.
 */
@Composable
fun CompleteScreen(
    onFinish: () -> Unit
) {
    // No onBack is passed here, unlike the permission steps, which always pass one.
    TerraOnboardingActionScaffold(
        title = "You're set",
        subtitle = "Your Xentrop identity is ready on this device.",
        actionContent = {
            TerraPrimaryButton(
                text = "Enter Xentrop",
                onClick = onFinish,
                modifier = Modifier.fillMaxWidth()
            )
        }
    ) {
        // A card with a round tinted badge holding a check mark, then a heading and a line of
        // text. The icon has no content description, so screen readers read only the text.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Color.White.copy(alpha = 0.050f),
            border = BorderStroke(0.7.dp, Color.White.copy(alpha = 0.110f))
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.080f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Ton618Dark.textPrimary.copy(alpha = 0.86f)
                    )
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "Identity created",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.W300
                    ),
                    color = Ton618Dark.textPrimary.copy(alpha = 0.92f)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Your keys were made on this phone. Add a contact to start a conversation.",
                    style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp),
                    color = Ton618Dark.textSecondary.copy(alpha = 0.62f)
                )
            }
        }
    }
}

/** The runtime permissions a call uses. */
private val CALL_PERMISSIONS = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

/**
 * Returns true only when ContextCompat.checkSelfPermission gives PERMISSION_GRANTED. It is used
 * before prompting and, for the microphone, as the fallback when the result map has no entry.
 */
private fun Context.holds(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Shared frame of the permission steps: the explanation, then an allow button and a skip button
 * pinned below.
 */
@Composable
private fun PermissionStepScaffold(
    title: String,
    subtitle: String,
    allowText: String,
    onAllow: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    skipText: String = "Not now",
    content: @Composable () -> Unit
) {
    // onBack is passed straight through, so permission steps always offer a back action, even
    // while a prompt is pending.
    TerraOnboardingActionScaffold(
        title = title,
        subtitle = subtitle,
        onBack = onBack,
        actionContent = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The full-width allow button runs the step's onAllow, which decides whether a
                // system prompt is needed.
                TerraPrimaryButton(
                    text = allowText,
                    onClick = onAllow,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The skip button is a dimmer, full-width text button 10 dp below the allow
                // button. Its label is the step's skipText, or "Not now" if none is given.
                TerraTextButton(
                    text = skipText,
                    onClick = onSkip,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f)
                )
            }
        }
    ) {
        // Each caller passes a SetupNote explaining the step.
        content()
    }
}
