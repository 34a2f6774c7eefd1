/*
 * Names the occasions for capturing a viewport anchor: idle, lifecycle event or disposal.
 */
package com.miravo.xentrop.ui.screens.chat

enum class ViewportAnchorCaptureReason {
    Idle,
    Lifecycle,
    Dispose
}
