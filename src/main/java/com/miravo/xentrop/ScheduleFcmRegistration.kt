/*
 * Logs the reason, then has the app register its FCM token, passing any override on unchanged.
 */
package com.miravo.xentrop

import android.util.Log

suspend fun scheduleFcmRegistration(reason: String, app: XentropApp, tokenOverride: String?) {
    Log.d("XentropApp", "Scheduling FCM registration: $reason")
    app.registerFcmToken(tokenOverride)
}
