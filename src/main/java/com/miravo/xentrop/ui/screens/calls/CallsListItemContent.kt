package com.miravo.xentrop.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.TerraDimens
import com.miravo.xentrop.ui.theme.Ton618Typography
import java.text.DateFormat
import java.util.Locale

/** Renders one entry of the calls list: a date header or a call history row. */
internal class CallsListItemContent(
    private val items: List<CallsListEntry>,
    private val textSecondary: Color,
    private val textColor: Color,
    private val missedRed: Color,
    private val callBlue: Color,
    private val rowActionFill: Color,
    private val rowActionBorder: Color,
    private val timeFormatter: DateFormat,
    private val onCallClick: (String, String) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The index comes from the lazy list and reads items directly, so items must match the list's
     * count and keys or the lookup throws.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Headers are uppercased with the device locale, so the result varies by language, as with
        // Turkish dotted and dotless i. Rows delegate to CallHistoryRow, and a tap passes
        // conversationId and displayName to onCallClick.
        when (entry) {
            is CallsListEntry.DateHeader ->
                Text(
                    text = entry.label.uppercase(Locale.getDefault()),
                    modifier = Modifier.padding(horizontal = TerraDimens.spacing.lg, vertical = 8.dp),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium,
                        letterSpacing = Ton618Typography.trackingLabel
                    ),
                    color = textSecondary
                )
            is CallsListEntry.CallRow ->
                CallHistoryRow(
                    item = entry.item,
                    textPrimary = textColor,
                    textSecondary = textSecondary,
                    missedRed = missedRed,
                    callBlue = callBlue,
                    rowActionFill = rowActionFill,
                    rowActionBorder = rowActionBorder,
                    timeFormatter = timeFormatter,
                    onClick = { onCallClick(entry.item.conversationId, entry.item.displayName) }
                )
        }
    }
}
