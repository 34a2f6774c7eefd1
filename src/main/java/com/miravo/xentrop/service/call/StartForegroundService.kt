package com.miravo.xentrop.service.call

/** Start the foreground call service. */
internal suspend fun CallManager.startForegroundService(info: CallManager.CallInfo) {
        val record = app.database.callSessionDao()
        // Persists that the foreground service started for this call id.
        record.markFgsStarted(info.callId)
    }
