package com.miravo.xentrop.ui.screens.calls

/**
 * Default click handler that ignores both the conversation id and the display name.
 */
internal val NoOpCallClick: (String, String) -> Unit = { _, _ -> }
