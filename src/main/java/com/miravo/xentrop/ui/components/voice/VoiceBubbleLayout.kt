package com.miravo.xentrop.ui.components.voice

import androidx.compose.ui.unit.dp

/**
 * Layout dimensions for voice message bubbles.
 */
object VoiceBubbleLayout {
    // ═══════════════════════════════════════════════════════════════
    // BUBBLE WIDTH
    // ═══════════════════════════════════════════════════════════════

    val BubbleMinWidth = 216.dp
    val BubbleMaxWidth = 292.dp
    /**
     * For a 360.dp parent, 0.76 gives 273.6.dp, which lies between BubbleMinWidth and
     * BubbleMaxWidth.
     */
    const val BubbleWidthFraction = 0.76f

    // ═══════════════════════════════════════════════════════════════
    // SHELL / PADDING
    // ═══════════════════════════════════════════════════════════════

    val ShellPadBlockStart = 1.dp
    val ShellPadBlockEnd = 2.dp
    val ShellPadHorizontal = 8.dp

    // ═══════════════════════════════════════════════════════════════
    // LEADING SLOT
    // ═══════════════════════════════════════════════════════════════

    val LeadingSlotSize = 42.dp
    /**
     * Each size nests inside the one above it: 42 slot, 38 primary, 32 fill, 25 icon.
     */
    val TransportPlayPrimarySize = 38.dp
    val TransportPlayFillSize = 32.dp
    val TransportPlayIconSize = 25.dp
    val TransportPlayIconOpticalOffsetX = 0.5.dp

    // ═══════════════════════════════════════════════════════════════
    // TRANSPORT COLUMN + SPEED
    // ═══════════════════════════════════════════════════════════════

    val TransportColumnWidth = 56.dp
    val TransportPlayToSpeedGap = 1.dp
    val TransportSpeedRowHeight = 13.dp
    val SpeedButtonMinWidth = 34.dp
    val SpeedButtonCompactMinWidth = 28.dp
    val SpeedButtonCompactFixedWidth = 31.dp
    const val SpeedButtonOpticalAlphaScale = 0.72f
    const val SpeedButtonCompactFontSp = 9

    // ═══════════════════════════════════════════════════════════════
    // CENTER CONTENT WIDTH
    // ═══════════════════════════════════════════════════════════════

    val ContentRowSpacing = 4.dp
    val TransportToWaveSeparatorGap = 4.dp
    val TransportToWaveColumnGap = 5.dp
    /**
     * At 273.6.dp of bubble width, 0.04 gives about 10.9.dp, compared with the 4.dp
     * TransportToWaveGapMin.
     */
    const val TransportToWaveGapWidthFraction = 0.04f
    val TransportToWaveGapMin = 4.dp
    const val TransportWaveSeparatorAlpha = 0.14f

    // ═══════════════════════════════════════════════════════════════
    // WAVE + SCRUBBER HEIGHT
    // ═══════════════════════════════════════════════════════════════

    const val WaveViewBoxH = 28f
    val WaveformHeight = 24.dp
    val WaveformTouchMinHeight = 38.dp
    /**
     * 38.dp + 13.dp = 51.dp, so this follows any change to either part.
     */
    val TransportColumnContentHeight = WaveformTouchMinHeight + TransportSpeedRowHeight

    val TransportOpticalBiasY = 0.dp
    val WaveScrubberTopOpticalInset = 0.dp
    val TimeAboveWaveGap = 2.dp
    const val TransportIdleAlpha = 0.72f
    const val TransportPlayActiveScale = 1.03f

    // ═══════════════════════════════════════════════════════════════
    // META BAND
    // ═══════════════════════════════════════════════════════════════

    val MetaSectionTopSpacing = 2.dp
    /**
     * 2.dp + 2.dp = 4.dp. Changing TimeAboveWaveGap also moves the meta band.
     */
    val WaveToMetaSpacing = TimeAboveWaveGap + MetaSectionTopSpacing
    val MetaBandTopInset = 0.dp
    val MetaBandStartInset = 3.dp
    val RemainingTimeMinWidth = 28.dp
    val MetaTimestampMaxWidth = 120.dp
    /**
     * At 273.6.dp, 0.35 gives about 95.8.dp, under the 120.dp MetaTimestampMaxWidth.
     */
    const val MetaTimestampMaxWidthFraction = 0.35f
    const val RemainingTimeFontSp = 10
    const val VoiceMetaRemainingLetterSpacingEm = 0.03f
    const val VoiceMetaTimestampLetterSpacingEm = -0.01f
    val MetaRemainingEndGap = 4.dp
    val MetaSpeedToTimestampGap = 4.dp
    val MetaDotToTimestampGap = 3.dp
    val MetaTimestampToStatusGap = 4.dp
    val MetaBandDividerThickness = 0.dp
    const val MetaBandSeparatorAlphaDark = 0f
    const val MetaBandSeparatorAlphaLight = 0f
    const val MetaRemainingTimeAlphaScale = 0.68f
}
