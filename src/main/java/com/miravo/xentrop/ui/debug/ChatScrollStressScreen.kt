/*
 * Renders a debug screen that stress-tests a reversed chat list. It seeds 613 rows (600 messages
 * plus 13 day headers), lets the user prepend bursts of 24 rows, and shows a metrics snapshot from
 * ChatScrollDebugMetrics. Rows are held newest-first in one state list, and the LazyColumn with
 * reverseLayout draws index 0 at the bottom, so new messages appear there. Each button replaces
 * the list and then re-reads the snapshot. A LaunchedEffect keyed on the row count re-reads it as
 * well, and StressBubble draws each row according to its kind.
 */
package com.miravo.xentrop.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.components.TerraLabScreenShell
import com.miravo.xentrop.ui.screens.chat.ChatScrollDebugMetrics

@Composable
fun ChatScrollStressScreen(onBack: () -> Unit) {
    // The list is newest-first: index 0 is the newest message because seedStressRows returns its
    // build order reversed.
    var rows by remember { mutableStateOf(seedStressRows()) }
    var metrics by remember { mutableStateOf(ChatScrollDebugMetrics.snapshotForDebug()) }
    val listState = rememberLazyListState()

    // Re-reads the snapshot after composition whenever the row count changes. Seed 600 can leave
    // the count at 613, which would not retrigger this, so both buttons also read the snapshot
    // directly.
    LaunchedEffect(rows.size) {
        metrics = ChatScrollDebugMetrics.snapshotForDebug()
    }

    TerraLabScreenShell("Chat scroll stress", onBack) {
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Example: after seeding, rows.first() is m599, so startIndex is 600 and the burst
                // adds m600 through m623. A header id such as h0 contains no m, so substringAfter
                // returns it unchanged, toIntOrNull gives null, and the row count is used instead.
                Button(
                    onClick = {
                        val newest = rows.first()
                        // Continue numbering after the newest message id, or from the row count if it has none
                        val startIndex = newest.id.substringAfter("m").toIntOrNull()?.plus(1) ?: rows.size
                        val insert = List(24) { offset ->
                            val index = startIndex + offset
                            // Even offsets are mine. Offsets 0, 9 and 18 are media, and 1, 10 and
                            // 19 are voice. The batch is then reversed, so m623 lands at index 0
                            // ahead of the older rows.
                            StressRow(
                                id = "m$index",
                                text = "Burst message $index",
                                isMine = offset % 2 == 0,
                                kind = when (offset % 9) { 0 -> StressRow.Kind.Media; 1 -> StressRow.Kind.Voice; else -> StressRow.Kind.Text },
                            )
                        }
                        rows = insert.asReversed() + rows
                        ChatScrollDebugMetrics.recordStressBurst()
                        metrics = ChatScrollDebugMetrics.snapshotForDebug()
                    },
                ) { Text("Burst incoming") }
                // Restores the 613 seeded rows and drops every burst added so far.
                Button(
                    onClick = {
                        rows = seedStressRows()
                        metrics = ChatScrollDebugMetrics.snapshotForDebug()
                    },
                ) { Text("Seed 600") }
            }
        Text(
            metrics,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
        )
        // With reverseLayout, index 0 (the newest row) is placed at the bottom, and older rows
        // stack upward from it.
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            reverseLayout = true,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp, alignment = Alignment.Bottom),
        ) {
            // Keying by id lets items keep their identity across prepends, which requires every id
            // to be unique. The burst numbering keeps them unique by continuing after the newest
            // id. contentType by kind limits slot reuse to rows of the same kind.
            items(rows.size, key = { rows[it].id }, contentType = { rows[it].kind }) { index ->
                StressBubble(rows[index])
            }
        }
        }
    }
}

@Composable
private fun StressBubble(row: StressRow) {
    // Headers render as a faded full-width label and skip the bubble entirely.
    if (row.kind == StressRow.Kind.Header) {
        Text(
            row.text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelSmall,
        )
        return
    }
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (row.isMine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The sender-side bottom corner is 6 dp, which gives the bubble a tail toward its own
        // edge: bottom-end for mine, bottom-start for others.
        val shape = RoundedCornerShape(
            topStart = 18.dp,
            topEnd = 18.dp,
            bottomStart = if (row.isMine) 18.dp else 6.dp,
            bottomEnd = if (row.isMine) 6.dp else 18.dp,
        )
        // Text bubbles take 72% of the row width, while media and voice bubbles take 58%.
        Surface(
            modifier = Modifier.fillMaxWidth(if (row.kind == StressRow.Kind.Text) 0.72f else 0.58f),
            shape = shape,
            color = if (row.isMine) Color(0xFF225D48) else Color(0xFF20262D),
            tonalElevation = 0.dp,
        ) {
            // Media and voice rows show fixed placeholder suffixes in place of real content.
            Text(
                when (row.kind) {
                    StressRow.Kind.Media -> "[media] ${row.text}\n16:9 placeholder"
                    StressRow.Kind.Voice -> "[voice] ${row.text} 00:12"
                    else -> row.text
                },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

private fun seedStressRows(): List<StressRow> {
    // A capacity of 620 covers all 613 rows: 600 messages plus one header at each multiple of 48
    // from 0 to 576, which makes 13.
    val list = ArrayList<StressRow>(620)
    for (index in 0 until 600) {
        // A day header precedes every 48th message
        if (index % 48 == 0) {
            // Example: index 96 produces header h96 titled Day 3.
            list.add(
                StressRow(
                    id = "h$index",
                    text = "Day ${1 + index / 48}",
                    isMine = false,
                    kind = StressRow.Kind.Header,
                )
            )
        }
        // Every message with index % 3 == 0 comes from the other side. An index % 11 of 0 gives
        // media and 1 gives voice, so m0 is media and m1 is voice.
        list.add(
            StressRow(
                id = "m$index",
                text = "Message $index with enough text to measure bubble wrapping and scroll cost.",
                isMine = index % 3 != 0,
                kind = when (index % 11) { 0 -> StressRow.Kind.Media; 1 -> StressRow.Kind.Voice; else -> StressRow.Kind.Text },
            )
        )
    }
    // Reversed so that m599 comes first and h0 last, matching the newest-first order the screen
    // relies on.
    return list.asReversed()
}
