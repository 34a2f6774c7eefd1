/*
 * Renders a Compose chat composer: an outer row of optional leading actions, a weighted text
 * field, and trailing actions or a voice button. Text state is hoisted, so value comes from the
 * caller and every edit goes back through onValueChange, and the composables shown here keep no
 * remembered state. TerraInputBar picks TerraRichInputField when a content-received callback is
 * given and GlassInputField otherwise. With no leading actions, attach and camera buttons float
 * inside the field, the camera only while the text is blank, and end padding keeps text from
 * running under them. TerraReplyInputBar stacks a reply preview above a TerraInputBar inside a
 * keyboard-padded surface.
 */
package com.miravo.xentrop.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * Chat input bar: an outer bar hosting the message field and its actions.
 * The inner field owns the message text.
 */

@Composable
fun TerraInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    outerBackground: Boolean = true,
    onInputFocusChange: (Boolean) -> Unit = {},
    placeholder: String = "Message",
    enabled: Boolean = true,
    onAttachClick: (() -> Unit)? = null,
    onCameraClick: (() -> Unit)? = null,
    onVoiceClick: (() -> Unit)? = null,
    onContentReceived: ((Uri, String?) -> Unit)? = null,
    maxLines: Int = 6,
    leadingActions: @Composable (RowScope.() -> Unit)? = null,
    // When non-null, replaces the default voice button
    trailingActions: @Composable (RowScope.() -> Unit)? = null
) {
    // Read once per composition and applied only when outerBackground is true, which lets a caller
    // drop the bar's own backdrop.
    val inputBarBg = Ton618Glass.inputBarBg()

    // The caller's modifier comes first, so its size and padding apply outside the optional
    // background.
    Column(
        modifier = modifier.then(
            if (outerBackground) Modifier.background(inputBarBg) else Modifier
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Main input row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Leading actions
            leadingActions?.invoke(this)

            // Input field
            // When no leadingActions are provided, show attach/camera overlays inside the field
            val inlineAttach = if (leadingActions == null) onAttachClick else null
            // The camera is hidden once value has any non-whitespace character, so "  " still
            // shows it and "a" does not. Both inline icons are dropped whenever leadingActions is
            // supplied.
            val inlineCamera = if (leadingActions == null && value.isBlank()) onCameraClick else null
            // Counts only the callbacks that will actually be drawn, so the value is 0, 1 or 2.
            val inlineIconCount = listOfNotNull(inlineAttach, inlineCamera).size
            // End padding reserved for the inline overlay icons
            val inlineEndPadding = when (inlineIconCount) {
                // No inline icons means no end padding.
                0 -> 0
                // One 32dp button plus its 6dp end margin gives 38, and two icons give 72. These
                // plain Ints reach only the rich field as trailingPaddingDp, because
                // GlassInputField computes its own padding in Dp.
                1 -> 38
                else -> 72
            }

            // weight(1f) gives the field whatever width is left after the leading and trailing
            // actions are measured.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The rich field is chosen whenever onContentReceived is non-null; in that case
                // the attach and camera callbacks are not passed to it, and the overlay below
                // draws them instead.
                if (onContentReceived != null) {
                    TerraRichInputField(
                        value = value,
                        onValueChange = onValueChange,
                        onContentReceived = onContentReceived,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = placeholder,
                        enabled = enabled,
                        maxLines = maxLines,
                        trailingPaddingDp = inlineEndPadding,
                        onFocusChange = onInputFocusChange,
                        onKeyboardSend = onSend
                    )
                } else {
                    // This path gets the inline callbacks directly and draws its own overlay
                    // icons, so the overlay block below is skipped for it.
                    GlassInputField(
                        value = value,
                        onValueChange = onValueChange,
                        placeholder = placeholder,
                        enabled = enabled,
                        maxLines = maxLines,
                        onAttachClick = inlineAttach,
                        onCameraClick = inlineCamera,
                        onFocusChange = onInputFocusChange,
                        onKeyboardSend = onSend,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Overlay icons for the rich-input path
                if (onContentReceived != null && inlineIconCount > 0) {
                    // Pinned to the bottom-end with the same 6dp and 4dp offsets GlassInputField
                    // uses, so icons stay on the last line as multi-line text grows.
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 6.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(0.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // Attach comes first in the row, so when both icons show, the camera sits
                        // at the far end.
                        inlineAttach?.let {
                            IconButton(onClick = it, modifier = Modifier.size(32.dp)) {
                                barAttachIcon()
                            }
                        }
                        // Non-null only while the text is blank and no leading actions are given.
                        inlineCamera?.let {
                            IconButton(onClick = it, modifier = Modifier.size(32.dp)) {
                                barCameraIcon()
                            }
                        }
                    }
                }
            }

            // Trailing actions, or the voice button by default.
            trailingActions?.invoke(this)

            // The default voice button appears only when no trailingActions are given and
            // onVoiceClick is set; with both null nothing trails the field.
            if (trailingActions == null && onVoiceClick != null) {
                // isAccent gives the tile its gradient background and a white icon.
                TerraInputAction(
                    icon = Icons.Outlined.Mic,
                    contentDescription = "Voice",
                    onClick = onVoiceClick,
                    isAccent = true
                )
            }
        }
    }
}

/**
 * A 40dp rounded tile with a centred icon button; accent tiles use a three-stop theme gradient and
 * ignore tint, while others use the field gradient and the given tint.
 */
@Composable
fun TerraInputAction(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Ton618Glass.textSecondary(),
    isAccent: Boolean = false
) {
    // Picks the Dark or Light gradient stops for accent tiles.
    val isDark = isXentropInDarkTheme()
    // An infinite end offset resolves to the drawn area's size, so the gradient runs diagonally
    // from the top-left to the bottom-right corner of the 40dp tile.
    val brush = if (isAccent)
        Brush.linearGradient(
            colors = if (isDark)
                listOf(Ton618Glass.Dark.sentGradientStart, Ton618Glass.Dark.sentGradientMid, Ton618Glass.Dark.sentGradientEnd)
            else
                listOf(Ton618Glass.Light.sentGradientStart, Ton618Glass.Light.sentGradientMid, Ton618Glass.Light.sentGradientEnd),
            start = Offset(0f, 0f),
            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
        )
    else
        Ton618Glass.inputFieldGradient()
    // White is forced on accent tiles, whatever tint the caller passes.
    val iconTint = if (isAccent) Color.White else tint

    // clip comes before background, so the brush fills only the 14dp-rounded shape, and the
    // children's drawing is clipped to it too.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(brush),
        contentAlignment = Alignment.Center
    ) {
        // Sized to match the tile, so the whole 40dp square responds to taps.
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(40.dp)
        ) {
            // The 19dp icon is centred in the button, leaving a margin inside the tile.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(19.dp),
                tint = iconTint
            )
        }
    }
}

/**
 * A gradient, hairline-bordered text field whose attach and optional camera buttons float at its
 * bottom-end corner, with end padding reserved so text stops before them.
 */
@Composable
fun GlassInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    maxLines: Int,
    onAttachClick: (() -> Unit)? = null,
    onCameraClick: (() -> Unit)? = null,
    onFocusChange: (Boolean) -> Unit = {},
    onKeyboardSend: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Theme colours are read each composition, so a theme switch restyles the field.
    val textColor = Ton618Glass.textColor()
    val textMuted = Ton618Glass.textMuted()
    val accentColor = Ton618Glass.accentColor()
    val fieldGradient = Ton618Glass.inputFieldGradient()
    val shape = RoundedCornerShape(Ton618Glass.inputFieldRadius)
    // A 5.5% alpha border that contrasts with the theme: white on dark, black on light.
    val borderColor = if (isXentropInDarkTheme())
        Color.White.copy(alpha = 0.055f)
    else
        Color.Black.copy(alpha = 0.055f)

    // Camera shows only while the field is blank.
    val showCamera = onCameraClick != null && value.isBlank()

    // Reserve room at the end of the text for the visible overlay icons.
    val iconCount = listOfNotNull(
        onAttachClick.takeIf { true },
        onCameraClick.takeIf { showCamera }
    ).size
    // takeIf { true } keeps attach whenever it is non-null, while camera counts only when
    // showCamera holds.
    val reservedEndPadding: Dp = when (iconCount) {
        0 -> 0.dp
        // One 32dp button plus its 6dp end margin gives 38dp; two icons reserve 72dp.
        1 -> 32.dp + 6.dp
        else -> 72.dp
    }

    // The icon buttons float over the field's bottom-end corner.
    Box(
        modifier = modifier
            .clip(shape)
            .background(fieldGradient)
            .border(0.5.dp, borderColor, shape),
        contentAlignment = Alignment.TopStart
    ) {
        // End padding is 8dp plus the reserved space, e.g. 80dp with both icons showing. The Send
        // IME action calls onKeyboardSend without looking at value, and each focus event passes
        // isFocused to onFocusChange.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .padding(start = 13.dp, end = 8.dp + reservedEndPadding, top = 9.dp, bottom = 8.dp)
                .onFocusEvent { focusState -> onFocusChange(focusState.isFocused) },
            enabled = enabled,
            textStyle = TextStyle(
                color = textColor,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = (-0.2).sp
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onKeyboardSend() }),
            maxLines = maxLines,
            cursorBrush = SolidColor(accentColor),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder shows only for an exactly empty string, so a value of spaces
                    // hides it while the camera, which uses isBlank, stays visible.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = MaterialTheme.typography.bodyMedium,
                            color = textMuted,
                            letterSpacing = Ton618Typography.trackingBody
                        )
                    }
                    // Drawn after the placeholder in the same Box, so the typed text and cursor
                    // sit on top of it.
                    innerTextField()
                }
            }
        )

        // Attach + optional camera, floating at the field's bottom-end corner. The text stops
        // before them via reservedEndPadding above.
        if (onAttachClick != null || showCamera) {
            // Shown when attach is set or the camera is visible; it overlays the text field, which
            // keeps clear of it through reservedEndPadding.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 6.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Attach is always shown here when a callback is given, regardless of the text.
                onAttachClick?.let {
                    IconButton(
                        onClick = it,
                        modifier = Modifier.size(32.dp)
                    ) {
                        glassAttachIcon()
                    }
                }
                // showCamera already requires onCameraClick to be non-null, so the !! below cannot
                // throw on this path.
                if (showCamera) {
                    IconButton(
                        onClick = onCameraClick!!,
                        modifier = Modifier.size(32.dp)
                    ) {
                        glassCameraIcon()
                    }
                }
            }
        }
    }
}

/**
 * With both icon callbacks null, iconCount is 0 and the text keeps only its 8dp end padding; the
 * focus and send callbacks fall back to GlassInputField's no-op defaults.
 */
@Composable
private fun TerraInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    maxLines: Int,
    modifier: Modifier = Modifier
) {
    // Plain field without overlay actions.
    GlassInputField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        enabled = enabled,
        maxLines = maxLines,
        onAttachClick = null,
        onCameraClick = null,
        modifier = modifier
    )
}

/**
 * Wraps a reply preview and a standard input bar; the inner bar gets no content, camera, voice or
 * focus callbacks, so it always takes the GlassInputField path with at most an inline attach
 * button.
 */
@Composable
fun TerraReplyInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    replyToMessage: String,
    replyToSender: String,
    onCancelReply: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Message",
    enabled: Boolean = true,
    onAttachClick: (() -> Unit)? = null
) {
    // The Surface and the inner TerraInputBar, whose outerBackground stays at its default true,
    // both paint this colour, one layered over the other.
    val inputBarBg = Ton618Glass.inputBarBg()
    // imePadding lifts the whole block, preview included, above the on-screen keyboard.
    Surface(
        modifier = modifier.imePadding(),
        color = inputBarBg
    ) {
        Column(modifier = Modifier) {
            // Reply preview bar
            GlassReplyPreview(
                senderName = replyToSender,
                messagePreview = replyToMessage,
                onCancel = onCancelReply,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )

            // With leadingActions null, a non-null onAttachClick shows as the inline attach icon
            // inside the field.
            TerraInputBar(
                value = value,
                onValueChange = onValueChange,
                onSend = onSend,
                modifier = Modifier,
                placeholder = placeholder,
                enabled = enabled,
                onAttachClick = onAttachClick
            )
        }
    }
}

/**
 * A rounded card with an accent stripe, the sender name, a one-line message preview and a close
 * button.
 */
@Composable
private fun GlassReplyPreview(
    senderName: String,
    messagePreview: String,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    val accentColor = Ton618Glass.accentColor()
    val inputFieldBg = Ton618Glass.inputFieldBg()

    // The 12dp clip makes the field background a rounded card behind the row.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(inputFieldBg),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Accent left stripe
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(36.dp)
                    .background(accentColor, RoundedCornerShape(2.dp))
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) lets the text column shrink so the close button keeps its 32dp.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The sender name uses the accent colour, matching the stripe.
                Text(
                    text = senderName,
                    style = MaterialTheme.typography.labelMedium,
                    color = accentColor
                )
                // maxLines 1 with Text's default clip overflow cuts a long preview at the line
                // end, with no ellipsis.
                Text(
                    text = messagePreview,
                    style = MaterialTheme.typography.bodySmall,
                    color = Ton618Glass.textSecondary(),
                    maxLines = 1
                )
            }
            // Tapping close only calls onCancel; the caller decides whether to drop the reply
            // state.
            IconButton(onClick = onCancel, modifier = Modifier.size(32.dp)) {
                replyCloseIcon()
            }
        }
    }
}
