/*
 * Turns domain messages into row display data whose bubble shape and avatar flag depend on whether
 * neighbouring messages come from the same side. Every function therefore works on a list sorted
 * oldest first. projectToRenderMessages sorts by timestamp, computes each row and reverses the
 * result. regroupIndexRange recomputes a clamped range into a map keyed by id.
 */
package com.miravo.xentrop.ui.chatv2

import com.miravo.xentrop.ui.chatv2.data.DomainMessage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The pattern gives 24-hour hours and minutes in the device's time zone, fixed once when the file
 * loads.
 */
private val timeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

private fun formatTime(millis: Long): String =
    timeFormatter.format(Instant.ofEpochMilli(millis))

fun computeRenderAt(
    chronological: List<DomainMessage>,
    index: Int,
): RenderMessage {
    require(index >= 0 && index < chronological.size) {
        "index $index not in 0..${chronological.size - 1}"
    }
    val cur = chronological[index]
    val prevSame = index > 0 && cur.isMine == chronological[index - 1].isMine
    val nextSame = index < chronological.lastIndex && cur.isMine == chronological[index + 1].isMine
    // Example: sides mine, mine, theirs give TOP, BOTTOM, SINGLE.
    val bubble =
        when {
            !prevSame && !nextSame -> BubbleType.SINGLE
            !prevSame && nextSame -> BubbleType.TOP
            prevSame && nextSame -> BubbleType.MID
            else -> BubbleType.BOTTOM
        }
    // Avatar is shown on the last message of a run from the other side.
    val showAvatar =
        !cur.isMine && (index == chronological.lastIndex || chronological[index + 1].isMine)
    return RenderMessage(
        id = cur.id,
        text = cur.text,
        isMine = cur.isMine,
        timeLabel = formatTime(cur.timestampMillis),
        bubble = bubble,
        showAvatar = showAvatar,
        hasMedia = cur.hasMedia,
    )
}

fun regroupIndexRange(
    chronological: List<DomainMessage>,
    fromIndex: Int,
    toIndex: Int,
    into: MutableMap<String, RenderMessage>,
) {
    if (chronological.isEmpty()) return
    // Out-of-range bounds are clamped, and if a exceeds b the loop runs zero times.
    val a = fromIndex.coerceIn(chronological.indices)
    val b = toIndex.coerceIn(chronological.indices)
    for (idx in a..b) {
        val rm = computeRenderAt(chronological, idx)
        // An entry with the same id is overwritten.
        into[rm.id] = rm
    }
}

fun projectToRenderMessages(domain: List<DomainMessage>): List<RenderMessage> {
    if (domain.isEmpty()) return emptyList()
    // sortedBy is stable, so equal timestamps keep their input order.
    val chronological = domain.sortedBy { it.timestampMillis }
    val indices = chronological.indices
    // Neighbour checks use oldest-first order, and only the finished list is reversed to newest
    // first.
    return indices
        .map { i -> computeRenderAt(chronological, i) }
        .reversed()
}
