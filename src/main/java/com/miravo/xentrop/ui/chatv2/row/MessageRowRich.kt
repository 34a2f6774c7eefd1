/*
 * Draws one chat message as a full-width row: a grey placeholder avatar or a spacer for other
 * people's messages, then a bubble capped at 280dp wide holding an optional media placeholder, the
 * text and a time label. Own messages are right-aligned and others left-aligned by a weighted
 * spacer on the opposite side. The bubble's background shape comes from bubbleShape, which turns
 * the message's BubbleType into corner radii.
 */
package com.miravo.xentrop.ui.chatv2.row

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miravo.xentrop.ui.chatv2.BubbleType
import com.miravo.xentrop.ui.chatv2.RenderMessage

@Composable
fun MessageRowRich(
    msg: RenderMessage,
    isScrolling: Boolean = false
) {
    // The shape is computed once and used only for the bubble background, so the corners follow
    // the message's position within its group.
    val shape = bubbleShape(msg.bubble)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Own messages are pushed to the end of the row
        if (msg.isMine) Spacer(Modifier.weight(1f))

        // Only other people's messages reserve an avatar column. Own messages skip it entirely.
        if (!msg.isMine) {
            if (msg.showAvatar) {
                Box(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF555555))
                )
            } else {
                // The 34dp matches the avatar's 28dp size plus its 6dp end padding, so bubbles
                // without an avatar line up with bubbles that have one.
                Spacer(Modifier.size(34.dp))
            }
        }

        // The bubble width is capped at 280dp. Whatever width is left goes to the single weighted
        // spacer in the row.
        Column(
            modifier = Modifier.widthIn(max = 280.dp),
            horizontalAlignment = if (msg.isMine) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Box(
                modifier = Modifier
                    .background(
                        color = if (msg.isMine) Color(0xFFDCF8C6) else Color(0xFFFFFFFF),
                        shape = shape
                    )
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    // The media is a fixed 180x100dp grey box above the text, not loaded content.
                    if (msg.hasMedia) {
                        Box(
                            modifier = Modifier
                                .padding(bottom = 6.dp)
                                .size(width = 180.dp, height = 100.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFCCCCCC))
                                .alpha(1f)
                        )
                    }

                    // A null text falls back to an empty string, so the bubble still renders with
                    // its time label.
                    val text = msg.text ?: ""
                    Text(
                        text = text,
                        modifier = Modifier.alpha(1f),
                        fontSize = 15.sp
                    )

                    Text(
                        text = msg.timeLabel,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .alpha(1f),
                        color = Color(0xFF666666),
                        fontSize = 11.sp
                    )
                }
            }
        }

        // This trailing spacer pushes other people's bubbles to the start. Each row gets exactly
        // one weighted spacer, either before or after the bubble.
        if (!msg.isMine) Spacer(Modifier.weight(1f))
    }
}

/**
 * SINGLE rounds all corners at 12dp and MID at 4dp. TOP keeps 12dp on top and 4dp on the bottom,
 * and BOTTOM is its mirror, so the tighter corners face the neighbouring bubble. Because the when
 * is an expression, it must cover every BubbleType value.
 */
private fun bubbleShape(type: BubbleType): RoundedCornerShape {
    return when (type) {
        BubbleType.SINGLE -> RoundedCornerShape(12.dp)
        BubbleType.TOP    -> RoundedCornerShape(topStart=12.dp, topEnd=12.dp, bottomStart=4.dp, bottomEnd=4.dp)
        BubbleType.MID    -> RoundedCornerShape(4.dp)
        BubbleType.BOTTOM -> RoundedCornerShape(topStart=4.dp, topEnd=4.dp, bottomStart=12.dp, bottomEnd=12.dp)
    }
}
