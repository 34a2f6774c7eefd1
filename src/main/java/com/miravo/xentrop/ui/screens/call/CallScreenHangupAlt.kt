package com.miravo.xentrop.ui.screens.call

@Suppress("UNUSED")
class CallScreenHangupAlt constructor(
    private val viewModel: CallViewModel
) {
    /**
     * Calling an instance forwards directly to hangup on the held view model.
     */
    operator fun invoke() = viewModel.hangup()
}
