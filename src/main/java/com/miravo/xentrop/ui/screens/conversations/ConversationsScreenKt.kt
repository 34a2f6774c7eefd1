/*
 * Builds the conversations list screen in Compose: a top bar with title, new-chat button and
 * search field, then an outbox banner, an empty or no-results state, or the list itself, plus a
 * delete confirmation dialog. Data comes from ConversationsViewModel, whose uiState and
 * pendingOutboxCount flows are collected as Compose state and refreshed by a polling effect while
 * the screen is composed. The search query lives in local remembered state and filters the view
 * model's conversations by display name before any rendering decision is made. Deletion is
 * coordinated through one shared MutableState holding the conversation to delete; the list content
 * and the dialog's actions all receive that same holder, and a non-null value is what puts the
 * dialog on screen. Theme-dependent colors come from small helper functions that switch on
 * isXentropInDarkTheme.
 */
package com.miravo.xentrop.ui.screens.conversations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.theme.TerraDimens
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import kotlinx.coroutines.delay

/**
 * Root composable of the screen; it is stateless about navigation and only reports taps through
 * onConversationClick (with the conversation id) and onNewChatClick, while selectedConversationId
 * is passed through to the list content unchanged.
 */
@Composable
fun ConversationsScreen(
    onConversationClick: (String) -> Unit,
    onNewChatClick: () -> Unit,
    selectedConversationId: String? = null,
    modifier: Modifier = Modifier,
    viewModel: ConversationsViewModel = viewModel()
) {
    // Each new emission of uiState recomposes the screen, and with it the filtering and the branch
    // choice below.
    val uiState by viewModel.uiState.collectAsState()
    val dark = isXentropInDarkTheme()
    val contactsPage = contactsListPageColor()
    val contactsChrome = contactsListChromeColor()
    val contactsDivider = contactsListDividerColor()
    val contactsPrimary = contactsListPrimaryText()
    val contactsMuted = contactsListMutedText()
    val actionBlue = Color(0xFF5B8DEF)
    // Kept as the MutableState holder rather than a delegated var so the same object can be handed
    // to ConversationsListContent, DismissDeleteAction and DeleteConversationAction; the delegate
    // on the next line only reads it for the dialog.
    val conversationToDeleteState = remember { mutableStateOf<ConversationUiModel?>(null) }
    val conversationToDelete by conversationToDeleteState
    // Held with remember, so the query survives recomposition but is not saved across
    // configuration changes or process death.
    var searchQuery by remember { mutableStateOf("") }
    val pendingOutboxCount by viewModel.pendingOutboxCount.collectAsState()

    // Refresh the list periodically while the screen is shown.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once when the screen enters composition and is
        // cancelled when it leaves, which is the only thing that ends this infinite loop; the
        // first refresh runs immediately, then one every 3000 ms.
        viewModel.refresh()
        while (true) {
            delay(3_000)
            viewModel.refresh()
        }
    }

    // Recomputed on every recomposition; a blank query (empty or whitespace only) shows all
    // conversations, otherwise matching is a case-insensitive substring test, so "ann" matches
    // "Joanna".
    val filteredConversations =
        if (searchQuery.isBlank()) uiState.conversations
        else uiState.conversations.filter {
            it.displayName.contains(searchQuery, ignoreCase = true)
        }

    // Window insets are zeroed here because the top bar applies statusBarsPadding itself; without
    // that the status bar inset would be added twice.
    Scaffold(
        modifier = modifier,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(contactsChrome)
                    .statusBarsPadding()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TerraDimens.spacing.lg, vertical = TerraDimens.spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "XENTROP",
                        color = contactsPrimary,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Light,
                            letterSpacing = Ton618Typography.trackingHeadline,
                        ),
                    )
                    // The weighted spacer takes all free width, pushing the new-chat button to the
                    // trailing edge.
                    Spacer(modifier = Modifier.weight(1f))
                    NewChatTopButton(onClick = onNewChatClick)
                }
                HorizontalDivider(thickness = 0.5.dp, color = contactsDivider)
                ContactsSearchField(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
        },
        containerColor = contactsPage
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .background(contactsPage)
        ) {
            // Offsets of -it use the banner's own full height, so it slides in from and back out
            // above its resting position while fading.
            AnimatedVisibility(
                visible = pendingOutboxCount > 0,
                enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
            ) {
                PendingOutboxBanner(
                    isDark = dark,
                    textColor = contactsMuted,
                    count = pendingOutboxCount
                )
            }
            // Three outcomes: no conversations with a blank query shows the onboarding state, no
            // matches for a non-blank query shows the no-results text, and anything else shows the
            // list; a whitespace-only query therefore falls into the first branch even when the
            // view model has conversations, because filtering is skipped only when uiState itself
            // is empty.
            if (filteredConversations.isEmpty() && searchQuery.isBlank()) {
                EmptyConversationsState(
                    isDark = dark,
                    actionBlue = actionBlue,
                    textColor = contactsPrimary,
                    textSecondary = contactsMuted,
                    modifier = Modifier.fillMaxSize()
                )
            } else if (filteredConversations.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "No results for \"$searchQuery\"",
                        color = contactsMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // The item content is built by ConversationsListContent from the filtered list,
                // the selected id, the click callback and the shared delete state.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 4.dp),
                    content = ConversationsListContent(filteredConversations, selectedConversationId, onConversationClick, conversationToDeleteState)
                )
            }
        }
    }

    // The dialog exists only while a conversation is pending deletion; both dismissal paths and
    // the confirm button get action objects built around the same state holder.
    conversationToDelete?.let { conversation ->
        AlertDialog(
            onDismissRequest = DismissDeleteAction(conversationToDeleteState),
            title = { Text("Delete chat?") },
            text = {
                Text(
                    text = "Delete conversation with ${conversation.displayName}? Messages will be removed from this device.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                TextButton(onClick = DeleteConversationAction(viewModel, conversation, conversationToDeleteState)) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = DismissDeleteAction(conversationToDeleteState)) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * A 36 dp rounded square button; indication is null, so a tap shows no ripple or other press
 * feedback.
 */
@Composable
private fun NewChatTopButton(
    onClick: () -> Unit,
) {
    val dark = isXentropInDarkTheme()
    val shape = RoundedCornerShape(14.dp)
    val fill = if (dark) Color.White.copy(alpha = 0.075f) else Color(0xFFF4F7FA)
    val border = if (dark) Color.White.copy(alpha = 0.12f) else Color(0xFFAEBAC5).copy(alpha = 0.78f)
    val iconTint = if (dark) Color.White.copy(alpha = 0.92f) else Color(0xFF141A21)
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(shape)
            .background(fill)
            .border(0.5.dp, border, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "New chat",
            tint = iconTint,
            modifier = Modifier.size(19.dp),
        )
    }
}

/**
 * Strip under the top bar while messages wait in the outbox, e.g. "2 messages waiting to send".
 */
@Composable
private fun PendingOutboxBanner(
    isDark: Boolean,
    textColor: Color,
    count: Int,
) {
    // Uses the same fill as the search field so the banner matches the input styling in both
    // themes.
    val fill = if (isDark) Color.White.copy(alpha = 0.055f) else Color(0xFFF4F7FA)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fill)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Schedule,
            contentDescription = null,
            tint = textColor,
            modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (count == 1) "1 message waiting to send" else "$count messages waiting to send",
            color = textColor,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Stateless field: the caller owns the query and must feed each onQueryChange value back in as
 * query, or typed text will not appear.
 */
@Composable
private fun ContactsSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dark = isXentropInDarkTheme()
    val shape = RoundedCornerShape(Ton618Glass.inputFieldRadius)
    val fieldFill = if (dark) Color.White.copy(alpha = 0.055f) else Color(0xFFF4F7FA)
    val fieldBorder = if (dark) Color.White.copy(alpha = 0.1f) else Color(0xFFAEBAC5).copy(alpha = 0.78f)
    val textColor = if (dark) Color.White.copy(alpha = 0.92f) else Color(0xFF141A21)
    val hintColor = if (dark) Color.White.copy(alpha = 0.34f) else Color(0xFF65717D).copy(alpha = 0.78f)
    val cursorColor = if (dark) Color.White.copy(alpha = 0.8f) else Color(0xFF5B8DEF)

    Surface(
        modifier = modifier.height(36.dp),
        shape = shape,
        color = fieldFill,
        border = BorderStroke(0.5.dp, fieldBorder)
    ) {
        // The trailing lambda is the decoration box, which lays the placeholder and the editable
        // text on top of each other inside the rounded surface.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = TextStyle(
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 0.1.sp
            ),
            cursorBrush = SolidColor(cursorColor),
            modifier = Modifier.fillMaxSize(),
        ) { inner ->
            Box(
                modifier = Modifier.padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The hint is drawn only while the query is empty, so any typed character, even a
                // space, hides it.
                if (query.isEmpty()) {
                    Text(
                        text = "Search",
                        color = hintColor,
                        style = Ton618Typography.contactItemPreview.copy(fontSize = 14.sp)
                    )
                }
                // inner must be called exactly once; it draws the actual editable text and cursor,
                // and skipping it would leave the field blank and uneditable.
                inner()
            }
        }
    }
}

/**
 * Page and chrome helpers currently return identical values, so the top bar blends into the page
 * background in both themes.
 */
@Composable
private fun contactsListPageColor(): Color =
    if (isXentropInDarkTheme()) Color.Black else Color(0xFFD7DEE7)

@Composable
private fun contactsListChromeColor(): Color =
    if (isXentropInDarkTheme()) Color.Black else Color(0xFFD7DEE7)

/**
 * The divider under the header row is a translucent line, white in dark theme and grey-blue in
 * light theme.
 */
@Composable
private fun contactsListDividerColor(): Color =
    if (isXentropInDarkTheme()) Color.White.copy(alpha = 0.12f) else Color(0xFF9DA9B5).copy(alpha = 0.5f)

@Composable
private fun contactsListPrimaryText(): Color =
    if (isXentropInDarkTheme()) Color.White else Color(0xFF141A21)

/**
 * Muted text is used for the banner and the no-results message, half-opacity white in dark theme.
 */
@Composable
private fun contactsListMutedText(): Color =
    if (isXentropInDarkTheme()) Color.White.copy(alpha = 0.5f) else Color(0xFF65717D)

/**
 * Shown when there are no conversations at all and the query is blank; it draws a glowing icon
 * badge above two lines of guidance text.
 */
@Composable
private fun EmptyConversationsState(
    isDark: Boolean,
    actionBlue: Color,
    textColor: Color,
    textSecondary: Color,
    modifier: Modifier = Modifier
) {
    // The draw lambda is remembered with actionBlue and isDark as keys, so it is rebuilt only when
    // the accent color or theme changes, not on every recomposition.
    val glowBrush = remember(actionBlue, isDark) {
        { scope: DrawScope ->
            scope.drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                            actionBlue.copy(alpha = if (isDark) 0.18f else 0.13f),
                            Color.Transparent
                        )
                    ),
                radius = scope.size.minDimension
            )
        }
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The circle radius equals the box's smaller side, 80 dp, while the center sits 40 dp
            // from each edge, so the glow extends past the box; drawBehind does not clip, letting
            // it spill into the surrounding space.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .drawBehind(glowBrush),
                contentAlignment = Alignment.Center
            ) {
                // A 56 dp disc centered in the 80 dp glow box leaves a 12 dp ring on each side
                // where the glow shows around the badge.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(if (isDark) Color(0xFF080C11) else Color(0xFFF4F7FA))
                        .border(
                            0.7.dp,
                            if (isDark) Color.White.copy(alpha = 0.08f) else Color(0xFFAEBAC5).copy(alpha = 0.78f),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ChatBubble,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = actionBlue
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "No contacts yet",
                color = textColor,
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = Ton618Typography.trackingTitle
                )
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The embedded newline forces the second sentence onto its own line, and center
            // alignment keeps both lines balanced under the title.
            Text(
                text = "Contacts and chats appear here.\nTap + to add someone.",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall.copy(
                    lineHeight = 20.sp,
                    letterSpacing = Ton618Typography.trackingBody
                ),
                textAlign = TextAlign.Center
            )
        }
    }
}
