package com.miravo.xentrop.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/**
 * Fetch the current FCM token from Firebase and return it, or null if it cannot be obtained.
 */
suspend fun getFcmToken(): String? {
    return try {
        val messaging = FirebaseMessaging.getInstance()
        val token = messaging.token.await()
        // Any exception is logged and swallowed, so callers only ever see a token or null.
        return token
    } catch (e: Exception) {
        Log.e("TerraFCM", "Failed to get FCM token: ${e.message}")
        null
    }
}
