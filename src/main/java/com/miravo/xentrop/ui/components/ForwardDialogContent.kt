/*
 * Renders a full-screen forward picker as a composable lambda object. It draws a top bar whose
 * back action calls onDismiss, then a search field bound to queryState, then either an empty state
 * or a lazy list of conversations. Filtering is not done here. The caller passes
 * filteredConversations and queryState separately, so the rows follow whatever the caller computed
 * for the current query. Colors come from tokens plus the explicit chrome and divider colors.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ForwardDialogContent(
    private val pageColor: Color,
    private val tokens: GlassTokens,
    private val chromeColor: Color,
    private val dividerColor: Color,
    private val onDismiss: () -> Unit,
    private val filteredConversations: List<ForwardConversation>,
    private val queryState: MutableState<String>,
    private val onSelectConversation: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The column fills the screen and insets its content by the status and navigation bars, so
        // the top bar and list stay clear of the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageColor)
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ForwardPickerTopBar(
                textPrimary = tokens.textPrimary,
                textSecondary = tokens.textSecondary,
                accent = tokens.accent,
                chromeColor = chromeColor,
                dividerColor = dividerColor,
                onBack = onDismiss,
            )

            // Reading queryState.value during composition subscribes this content to the query, so
            // each change recomposes the field with the new text.
            val query = queryState.value
            // The change handler is remembered with no keys, so it is built once and keeps the
            // queryState from first composition.
            ForwardSearchField(
                query = query,
                onQueryChange = remember { ForwardQueryChange(queryState) },
                textPrimary = tokens.textPrimary,
                textMuted = tokens.textMuted,
                accent = tokens.accent,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(chromeColor)
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            )

            // An empty filtered list shows the empty state with the current query. weight(1f)
            // gives it all the height left below the search field.
            if (filteredConversations.isEmpty()) {
                ForwardFullScreenEmptyState(
                    query = queryState.value,
                    textSecondary = tokens.textSecondary,
                    accent = tokens.accent,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // The constructor values are read into locals that the header and row lambdas
                // below capture.
                val list = filteredConversations
                val t = tokens
                val div = dividerColor
                val selectConversation = onSelectConversation
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                ) {
                    // The header is always the first item and has a fixed string key, so it keeps
                    // its identity when the rows change.
                    item(key = "forward_header") {
                        ForwardHeaderItem(tokens = t)
                    }
                    // Key and content type are looked up from the conversation at each index.
                    items(
                        count = list.size,
                        key = { index -> ForwardConversationKey(list[index]) },
                        contentType = { index -> ForwardContentType(list[index]) },
                    ) { index ->
                        ForwardConversationItem(
                            conversations = list,
                            index = index,
                            tokens = t,
                            dividerColor = div,
                            onSelectConversation = selectConversation,
                        )
                    }
                }
            }
        }
    }
}
