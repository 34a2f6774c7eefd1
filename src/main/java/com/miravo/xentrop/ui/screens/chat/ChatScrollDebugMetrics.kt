/*
 * Lets chat screen code report scroll, render, keyboard and row events through one object whose
 * recording methods all have empty bodies, so each call returns at once and changes no state. The
 * snapshot methods return fixed values instead of counts: a marker string, a one-key JSON object
 * and a null file. Because nothing is read or written between calls, the methods may be called in
 * any order and from any thread.
 */
package com.miravo.xentrop.ui.screens.chat

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Lightweight chat scroll telemetry for release builds — all recording is a no-op.
 */
internal object ChatScrollDebugMetrics {
    /**
     * Each counter starts at zero and is an AtomicInteger, which allows lock-free increments from
     * more than one thread.
     */
    private val anchorRestoreExact = AtomicInteger(0)
    private val anchorRestoreFallback = AtomicInteger(0)
    private val searchScrollAnimated = AtomicInteger(0)
    private val followNewestScroll = AtomicInteger(0)
    private val fullRebuild = AtomicInteger(0)
    private val patchApplied = AtomicInteger(0)
    private val staleFrameDropped = AtomicInteger(0)
    private val stressBurst = AtomicInteger(0)
    private val chatOpen = AtomicInteger(0)
    private val chatResume = AtomicInteger(0)
    private val scrollGestureStart = AtomicInteger(0)
    private val replySwipeLocked = AtomicInteger(0)
    private val replySwipeTriggered = AtomicInteger(0)
    private val incomingGrowth = AtomicInteger(0)
    fun recordRenderEmit() {}
    fun recordRenderDeferred() {}
    fun recordRenderCoalesced() {}
    fun recordRenderCommitIdle() {}
    fun recordRenderCommitFollowingNewest() {}
    private val jankFrame = AtomicInteger(0)

    // Keyboard / IME transition metrics
    private val keyboardOpen = AtomicInteger(0)
    private val keyboardClose = AtomicInteger(0)
    fun recordViewportAnchorIdleCapture() {}
    fun recordViewportAnchorLifecycleCapture() {}
    fun recordViewportAnchorDisposeCapture() {}
    private val viewportAnchorCapture = AtomicInteger(0)
    private val viewportAnchorIdleCapture = AtomicInteger(0)
    private val viewportAnchorLifecycleCapture = AtomicInteger(0)
    private val viewportAnchorDisposeCapture = AtomicInteger(0)
    private val scrollGestureEnd = AtomicInteger(0)
    private val windowExpansion = AtomicInteger(0)

    // Scroll sample / render / row composition metrics
    private val visibleRows = AtomicInteger(0)
    private val totalRows = AtomicInteger(0)
    /**
     * Starts at -1 rather than 0, a value no list index can take, so it cannot be mistaken for the
     * first row.
     */
    private val lastVisibleIndex = AtomicInteger(-1)
    private val peakScrollVelocity = AtomicInteger(0)
    private val peakJankUiMs = AtomicInteger(0)
    private val renderEmit = AtomicInteger(0)
    private val renderDeferred = AtomicInteger(0)
    private val renderCoalesced = AtomicInteger(0)
    private val renderCommitIdle = AtomicInteger(0)
    private val renderCommitFollowingNewest = AtomicInteger(0)
    private val rowBoundsUpdates = AtomicInteger(0)
    private val rowComposeText = AtomicInteger(0)
    private val rowComposeMedia = AtomicInteger(0)
    private val rowComposeMediaGroup = AtomicInteger(0)
    private val rowComposeVoice = AtomicInteger(0)
    private val rowComposeFile = AtomicInteger(0)
    private val rowComposeCall = AtomicInteger(0)
    private val rowComposeLink = AtomicInteger(0)
    private val rowComposeOther = AtomicInteger(0)
    private val mediaImageDeferred = AtomicInteger(0)
    private val videoThumbnailLoadStart = AtomicInteger(0)
    private val videoThumbnailLoadFinish = AtomicInteger(0)
    private val voiceStaticShell = AtomicInteger(0)
    private val voiceActiveControls = AtomicInteger(0)
    fun recordAnchorExact() {}
    fun recordAnchorFallback() {}
    fun recordSearchScroll() {}
    fun recordFollowNewestScroll() {}
    fun recordFullRebuild() {}
    fun recordPatchApplied() {}
    fun recordStaleFrameDropped() {}
    fun recordStressBurst() {}
    fun recordChatOpen() {}
    fun recordChatResume() {}
    fun recordScrollGestureStart() {}
    fun recordReplySwipeLocked() {}
    fun recordReplySwipeTriggered() {}
    fun recordIncomingGrowth() {}
    fun recordKeyboardOpen() {}
    fun recordKeyboardClose() {}
    fun recordScrollGestureEnd() {}
    /**
     * All four samples, including the velocity in pixels per second, are accepted and ignored; no
     * peak or latest value is kept.
     */
    fun recordScrollSample(
        visibleRows: Int,
        totalRows: Int,
        lastVisibleIndex: Int,
        velocityPxPerSec: Float,
    ) {}
    /**
     * uiMs defaults to null, so a caller without a measured frame time may omit it.
     */
    fun recordJankFrame(uiMs: Long? = null) {}
    fun recordRowBoundsUpdate() {}
    /**
     * Any kind string is accepted, including an empty or unknown one, and none changes a count.
     */
    fun recordRowComposed(kind: String) {}
    fun recordMediaImageDeferred() {}
    fun recordVideoThumbnailLoadStart() {}
    fun recordVideoThumbnailLoadFinish() {}
    fun recordVoiceStaticShell() {}
    fun recordVoiceActiveControls() {}
    fun recordWindowExpansion() {}

    fun snapshotForDebug(): String = "(release)"

    /**
     * The escaped quotes yield the JSON object {"release":true}, so a parser reading this result
     * gets a valid object with one boolean field.
     */
    fun snapshotJsonForDebug(): String {
        return "{\"release\":true}"
    }

    /**
     * Writes nothing and leaves directory untouched; callers must treat the null result as no file
     * being available.
     */
    fun writeSnapshotJsonTo(directory: File): File? = null

    /**
     * Has nothing to clear, so tests may call it any number of times without effect.
     */
    internal fun resetForTests() {}
}
