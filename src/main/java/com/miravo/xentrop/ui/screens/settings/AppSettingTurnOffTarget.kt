/*
 * Lists the settings whose turn-off needs confirmation, each carrying its dialog text.
 */
package com.miravo.xentrop.ui.screens.settings

enum class AppSettingTurnOffTarget(val title: String, val body: String) {
    Notifications(
        title = "Turn off notifications?",
        body = "You may miss new message alerts until this is turned back on."
    ),
    /**
     * A new entry here gets its dialog text with no change to ConfirmAppSettingTurnOffDialog.
     */
    KeepCallsReady(
        title = "Turn off call readiness?",
        body = "Calls and messages may not stay ready while the app is in the background."
    )
}
