package com.miravo.xentrop.ui.design

/*
 * Chat-shell lighting resolvers.
 */

/**
 * Pick a [LightingState] for the chat top bar from runtime signals.
 *
 * Priority: Recording > Active > Focused > Scrolled > Idle.
 *
 * @param isRecording Recording indicator.
 * @param isVoicePlaying Voice playback indicator.
 * @param isInputFocused Message input has focus.
 * @param scrollFraction Current scroll fraction.
 * @param scrollThreshold [scrollFraction] strictly above this maps to [LightingState.Scrolled].
 */
fun resolveChatTopBarLightingState(
    isRecording: Boolean,
    isVoicePlaying: Boolean,
    isInputFocused: Boolean,
    scrollFraction: Float,
    scrollThreshold: Float = 0.08f,
): LightingState = when {
    // Branch order is the priority and the first true signal wins; for example, recording while
    // the input is focused gives Recording.
    isRecording -> LightingState.Recording
    isVoicePlaying -> LightingState.Active
    isInputFocused -> LightingState.Focused
    // The comparison is strict, so a fraction equal to the threshold (0.08 by default) stays Idle.
    scrollFraction > scrollThreshold -> LightingState.Scrolled
    else -> LightingState.Idle
}

/**
 * Pick a [LightingState] for the chat input region.
 *
 * @param isRecording Recording indicator.
 * @param isSendPressed True while the send control handles a press.
 * @param isInputFocused True while the text input has focus.
 */
fun resolveChatInputBarLightingState(
    isRecording: Boolean,
    isSendPressed: Boolean,
    isInputFocused: Boolean,
): LightingState = when {
    isRecording -> LightingState.Recording
    // In this region a press outranks focus, and voice playback is not considered.
    isSendPressed -> LightingState.Pressed
    isInputFocused -> LightingState.Focused
    else -> LightingState.Idle
}

/**
 * Lighting state for the **merged** chat shell.
 *
 * Priority: Recording > Active > Pressed > Idle.
 * [LightingState.Focused] and [LightingState.Scrolled] are never returned here.
 *
 * @param isRecording  Recording indicator.
 * @param isVoicePlaying  Voice playback indicator.
 * @param isSendPressed True while the send control is pressed.
 */
fun resolveMergedChatLightingHapticState(
    isRecording: Boolean,
    isVoicePlaying: Boolean,
    isSendPressed: Boolean,
): LightingState = when {
    isRecording -> LightingState.Recording
    isVoicePlaying -> LightingState.Active
    // Focus and scroll are not inputs here, so a focused or scrolled shell with no other signal
    // stays Idle.
    isSendPressed -> LightingState.Pressed
    else -> LightingState.Idle
}
