package com.miravo.xentrop.ui.screens.call

@Suppress("UNUSED")
class CallScreenToggleMute constructor(
    private val viewModel: CallViewModel
) {
    /**
     * Calling an instance forwards directly to toggleMute on the held view model.
     */
    operator fun invoke() = viewModel.toggleMute()
}
