package com.miravo.xentrop.ui.screens.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State

import com.miravo.xentrop.service.call.CallManager

/** Disposable hook: fires when call screen leaves composition while call is active. */
@Composable
private fun CallScreenDisposable(
    viewModel: CallViewModel,
    latestCallStateDelegate: State<CallManager.CallState>
) {
    // Keyed on Unit, so the effect is set up once per entry into composition and onDispose runs
    // only when the screen leaves.
    DisposableEffect(Unit) {
        onDispose {
            // Screen left composition before the call ended.
            if (latestCallStateDelegate.value != CallManager.CallState.ENDED) {
                // State is read at disposal time, so the latest call state decides, not the state
                // captured at composition.
                viewModel.noteCallUiHidden("call_screen_disposed")
            }
        }
    }
}
