package com.miravo.xentrop.ui.screens.call

@Suppress("UNUSED")
class CallScreenToggleSpeaker constructor(
    private val viewModel: CallViewModel
) {
    /**
     * Calling an instance forwards directly to toggleSpeaker on the held view model.
     */
    operator fun invoke() = viewModel.toggleSpeaker()
}
