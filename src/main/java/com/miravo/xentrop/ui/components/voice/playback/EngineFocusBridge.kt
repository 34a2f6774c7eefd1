package com.miravo.xentrop.ui.components.voice.playback

/** Late-bound audio focus callbacks; each defaults to a no-op. */
internal class EngineFocusBridge(
    var onLoss: () -> Unit = {},
    var onDuck: () -> Unit = {},
    var onUnduck: () -> Unit = {},
)
