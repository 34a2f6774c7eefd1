/*
 * Shows an amber warning row when the app may not use full-screen intents for incoming calls, and
 * renders nothing while it may. The composable reads the permission once when first composed and
 * again on each ON_RESUME, through a lifecycle observer removed when it leaves composition.
 * canUseFullScreenIntent treats a missing NotificationManager as allowed.
 * openFullScreenIntentSettings opens the per-app full-screen intent page and falls back to the
 * app's notification settings when that page has no handler.
 */
package com.miravo.xentrop.ui.components

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationImportant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * One amber for the icon and link text, and at reduced alpha for the background and border.
 */
private val WarningAmber = Color(0xFFF59E0B)

/**
 * Warns that incoming calls can only show as heads-up notifications because the full-screen
 * intent permission is off (Android 14 and later; earlier versions always allow it, so nothing is
 * shown). The state is read again on every resume, so returning from system settings updates it.
 * With [showAction] the banner carries an "Allow" link to the system page for this app.
 */
@Composable
fun FullScreenIntentWarningBanner(showAction: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once at first composition; after that only the resume observer updates it.
    var allowed by remember { mutableStateOf(canUseFullScreenIntent(context)) }
    // Keyed on the lifecycle owner, so a new owner gets its own observer; removal on dispose keeps
    // the observer from outliving the banner.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) allowed = canUseFullScreenIntent(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // While allowed, the composable emits nothing, and the modifier is not applied either.
    if (allowed) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(WarningAmber.copy(alpha = 0.10f))
            .border(0.5.dp, WarningAmber.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            Icons.Outlined.NotificationImportant,
            contentDescription = null,
            tint = WarningAmber,
            modifier = Modifier.size(22.dp)
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Full-screen call alerts are off",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = "Incoming calls will only appear as notifications while the phone is locked.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Without the link the banner only informs and has nothing to tap.
            if (showAction) {
                Text(
                    text = "Allow",
                    style = MaterialTheme.typography.labelLarge,
                    color = WarningAmber,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { openFullScreenIntentSettings(context) }
                )
            }
        }
    }
}

private fun canUseFullScreenIntent(context: Context): Boolean {
    // canUseFullScreenIntent exists only from API 34, so older versions return before calling it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    // A missing NotificationManager counts as allowed, which keeps the banner hidden.
    val nm = context.getSystemService(NotificationManager::class.java) ?: return true
    return nm.canUseFullScreenIntent()
}

private fun openFullScreenIntentSettings(context: Context) {
    // The package data URI points the page at this app, and FLAG_ACTIVITY_NEW_TASK lets the start
    // work from a context that is not an activity.
    val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
        .setData(Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only ActivityNotFoundException switches to the fallback page; other exceptions propagate to
    // the click handler.
    try {
        context.startActivity(intent)
    } catch (_: android.content.ActivityNotFoundException) {
        // Some builds lack the dedicated page; the app's notification settings hold the same switch.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
