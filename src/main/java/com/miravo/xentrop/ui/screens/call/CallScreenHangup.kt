package com.miravo.xentrop.ui.screens.call

@Suppress("UNUSED")
class CallScreenHangup constructor(
    private val viewModel: CallViewModel
) {
    /**
     * Calling an instance forwards directly to hangup on the held view model.
     */
    operator fun invoke() = viewModel.hangup()
}
