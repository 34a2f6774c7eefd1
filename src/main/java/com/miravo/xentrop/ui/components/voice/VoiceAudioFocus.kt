package com.miravo.xentrop.ui.components.voice

/** Voice recording / playback audio-focus helpers. */
private const val TAG = "VoiceAudioFocus"
