package com.miravo.xentrop.ui.components.voice

import androidx.compose.ui.unit.dp

/**
 * Layout dimensions for voice message bubbles.
 */
object VoiceBubbleLayout {
    // ═══════════════════════════════════════════════════════════════
    // BUBBLE WIDTH
    // ═══════════════════════════════════════════════════════════════

    val bubbleMinWidth = 216.dp
    val bubbleMaxWidth = 292.dp
    /**
     * For a 360.dp parent, 0.76 gives 273.6.dp, which lies between bubbleMinWidth and
     * bubbleMaxWidth.
     */
    const val bubbleWidthFraction = 0.76f

    // ═══════════════════════════════════════════════════════════════
    // SHELL / PADDING
    // ═══════════════════════════════════════════════════════════════

    val shellPadBlockStart = 1.dp
    val shellPadBlockEnd = 2.dp
    val shellPadHorizontal = 8.dp

    // ═══════════════════════════════════════════════════════════════
    // LEADING SLOT
    // ═══════════════════════════════════════════════════════════════

    val leadingSlotSize = 42.dp
    /**
     * Each size nests inside the one above it: 42 slot, 38 primary, 32 fill, 25 icon.
     */
    val transportPlayPrimarySize = 38.dp
    val transportPlayFillSize = 32.dp
    val transportPlayIconSize = 25.dp
    val transportPlayIconOpticalOffsetX = 0.5.dp

    // ═══════════════════════════════════════════════════════════════
    // TRANSPORT COLUMN + SPEED
    // ═══════════════════════════════════════════════════════════════

    val transportColumnWidth = 56.dp
    val transportPlayToSpeedGap = 1.dp
    val transportSpeedRowHeight = 13.dp
    val speedButtonMinWidth = 34.dp
    val speedButtonCompactMinWidth = 28.dp
    val speedButtonCompactFixedWidth = 31.dp
    const val speedButtonOpticalAlphaScale = 0.72f
    const val speedButtonCompactFontSp = 9

    // ═══════════════════════════════════════════════════════════════
    // CENTER CONTENT WIDTH
    // ═══════════════════════════════════════════════════════════════

    val contentRowSpacing = 4.dp
    val transportToWaveSeparatorGap = 4.dp
    val transportToWaveColumnGap = 5.dp
    /**
     * At 273.6.dp of bubble width, 0.04 gives about 10.9.dp, compared with the 4.dp
     * transportToWaveGapMin.
     */
    const val transportToWaveGapWidthFraction = 0.04f
    val transportToWaveGapMin = 4.dp
    const val transportWaveSeparatorAlpha = 0.14f

    // ═══════════════════════════════════════════════════════════════
    // WAVE + SCRUBBER HEIGHT
    // ═══════════════════════════════════════════════════════════════

    const val waveViewBoxH = 28f
    val waveformHeight = 24.dp
    val waveformTouchMinHeight = 38.dp
    /**
     * 38.dp + 13.dp = 51.dp, so this follows any change to either part.
     */
    val transportColumnContentHeight = waveformTouchMinHeight + transportSpeedRowHeight

    val transportOpticalBiasY = 0.dp
    val waveScrubberTopOpticalInset = 0.dp
    val timeAboveWaveGap = 2.dp
    const val transportIdleAlpha = 0.72f
    const val transportPlayActiveScale = 1.03f

    // ═══════════════════════════════════════════════════════════════
    // META BAND
    // ═══════════════════════════════════════════════════════════════

    val metaSectionTopSpacing = 2.dp
    /**
     * 2.dp + 2.dp = 4.dp. Changing timeAboveWaveGap also moves the meta band.
     */
    val waveToMetaSpacing = timeAboveWaveGap + metaSectionTopSpacing
    val metaBandTopInset = 0.dp
    val metaBandStartInset = 3.dp
    val remainingTimeMinWidth = 28.dp
    val metaTimestampMaxWidth = 120.dp
    /**
     * At 273.6.dp, 0.35 gives about 95.8.dp, under the 120.dp metaTimestampMaxWidth.
     */
    const val metaTimestampMaxWidthFraction = 0.35f
    const val remainingTimeFontSp = 10
    const val voiceMetaRemainingLetterSpacingEm = 0.03f
    const val voiceMetaTimestampLetterSpacingEm = -0.01f
    val metaRemainingEndGap = 4.dp
    val metaSpeedToTimestampGap = 4.dp
    val metaDotToTimestampGap = 3.dp
    val metaTimestampToStatusGap = 4.dp
    val metaBandDividerThickness = 0.dp
    const val metaBandSeparatorAlphaDark = 0f
    const val metaBandSeparatorAlphaLight = 0f
    const val metaRemainingTimeAlphaScale = 0.68f

    // ═══════════════════════════════════════════════════════════════
    // TIMELINE ROW (play control beside the scrub track)
    // ═══════════════════════════════════════════════════════════════

    val timelineControlSize = 36.dp
    val timelineIconSize = 20.dp
    val timelineGap = 8.dp
    val timelinePlayLeadingInset = 0.dp
    /** Same as the waveform's touch height, so the control and the track line up. */
    val timelineRowHeight = waveformTouchMinHeight
    /** Matches the row's end inset used when sizing the track. */
    val timelineViewportSafeEnd = 5.dp
}
