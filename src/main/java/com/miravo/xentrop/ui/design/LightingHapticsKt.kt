package com.miravo.xentrop.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * Maps a [LightingState] to the haptic clip that should fire on transition.
 */
fun hapticForState(state: LightingState): HapticFeedbackType? = when (state) {
    LightingState.Pressed -> HapticFeedbackType.TextHandleMove
    LightingState.Active -> HapticFeedbackType.LongPress
    // Active and Recording share a type, but switching between them still fires again because the
    // state key changes.
    LightingState.Recording -> HapticFeedbackType.LongPress
    else -> null
}

/**
 * Dispatches [hapticForState] on [state] transitions via Compose's
 * [LocalHapticFeedback].
 *
 * @param state Resolved lighting state for the current transition.
 */
@Composable
fun ApplyLightingHaptics(state: LightingState) {
    val haptic = LocalHapticFeedback.current
    val feedbackType = hapticForState(state)
    // Keyed on state, so feedback fires once per change, including the first composition, and not
    // on plain recomposition.
    LaunchedEffect(state) {
        if (feedbackType != null) {
            haptic.performHapticFeedback(feedbackType)
        }
    }
}
