/*
 * Sets the session row for the call's id to the ending state.
 */
package com.miravo.xentrop.service.call

suspend fun CallManager.markCallEnding(call: CallManager.CallInfo) {
    app.database.callSessionDao().updateState(
        callId = call.callId,
        state = "ending"
    )
}
