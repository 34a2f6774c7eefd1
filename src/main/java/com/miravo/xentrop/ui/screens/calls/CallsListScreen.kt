/*
 * Shows the call history: CallsListScreen collects the view model's uiState, asks it to load calls
 * once when the screen enters composition, and picks a loading text, an empty placeholder or a
 * lazy list of header and call entries. CallHistoryRow draws each call and gets its status text,
 * color and direction icon from callSubtitleAndIcon, which formats durations with
 * formatDurationShort. Tapping a row or its call button hands the contact id and conversation id
 * to onCallClick. The color helpers and NewCallTopButton choose dark or light values from
 * isXentropInDarkTheme on every recomposition.
 */
package com.miravo.xentrop.ui.screens.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.miravo.xentrop.data.entity.CallEntity
import com.miravo.xentrop.ui.components.TerraAvatar
import com.miravo.xentrop.ui.components.TerraAvatarSize
import com.miravo.xentrop.ui.theme.TerraDimens
import com.miravo.xentrop.ui.theme.Ton618Typography
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless toward its caller except for the view model, whose default comes from viewModel() and
 * is scoped to the nearest ViewModelStoreOwner, so the same instance survives recomposition and
 * configuration changes. The header row is drawn in all three states; only the body below it
 * switches.
 */
@Composable
fun CallsListScreen(
  onCallClick: (userKey: String, conversationId: String) -> Unit,
  onVideoCallClick: (userKey: String, conversationId: String) -> Unit = { _, _ -> },
  onNewCallClick: () -> Unit,
  viewModel: CallsListViewModel = viewModel(),
) {
  // collectAsState turns uiState into Compose state, so each new emission recomposes the screen
  // with fresh isLoading and entries values.
  val state by viewModel.uiState.collectAsState()
  val context = LocalContext.current
  val isDark = isXentropInDarkTheme()
  val screenBg = callsPageColor()
  val chromeBg = callsChromeColor()
  val divider = callsDividerColor()
  val textColor = callsPrimaryText()
  val textSecondary = callsSecondaryText()
  // Fixed accent colors; the red and the row button colors change with the theme, while callBlue
  // is the same in both.
  val callBlue = Color(0xFF5B8DEF)
  val missedRed = Color(if (isDark) 0xFFFF5A5F else 0xFFFF3B30)
  val rowActionFill = if (isDark) Color.White.copy(alpha = 0.055f) else Color(0xFFF4F7FA)
  val rowActionBorder = if (isDark) Color.White.copy(alpha = 0.08f) else Color(0xFFAEBAC5).copy(alpha = 0.72f)
  // Keyed on context so the formatter is rebuilt only when the context changes; getTimeFormat
  // follows the device's 12 or 24 hour setting and formats only the time of day.
  val timeFormatter = remember(context) { android.text.format.DateFormat.getTimeFormat(context) }

  // A Unit key runs loadCalls once per entry into composition, not on every recomposition; leaving
  // and re-entering the screen runs it again.
  LaunchedEffect(Unit) {
    viewModel.loadCalls()
  }

  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .background(screenBg),
  ) {
    // The chrome column takes statusBarsPadding so the title sits below the status bar while its
    // background still fills behind it.
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .background(chromeBg)
          .statusBarsPadding(),
    ) {
      Row(
        modifier =
          Modifier
            .fillMaxWidth()
            .padding(
              horizontal = TerraDimens.spacing.lg,
              vertical = TerraDimens.spacing.md,
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "CALLS",
          style = MaterialTheme.typography.titleMedium.copy(
            fontWeight = FontWeight.Light,
            letterSpacing = Ton618Typography.trackingHeadline
          ),
          color = textColor,
        )
        NewCallTopButton(onClick = onNewCallClick)
      }
      // 0.5 dp gives a hairline that separates the chrome from the list.
      HorizontalDivider(thickness = 0.5.dp, color = divider)
    }

    when {
      // The order of these branches matters: a reload that starts while entries already exist
      // falls through to the list, so old rows stay visible instead of flashing the loading text.
      state.isLoading && state.entries.isEmpty() -> {
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.Center,
        ) {
          Text("Loading...", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
      }

      // Reached only when loading has finished, or never started, with no entries.
      state.entries.isEmpty() -> {
        EmptyCallsState(
          isDark = isDark,
          callBlue = callBlue,
          textColor = textColor,
          textSecondary = textSecondary,
        )
      }

      else -> {
        // Small top and bottom content padding keeps the first header and last row off the divider
        // and the screen edge without clipping scrolled content.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 2.dp, bottom = 10.dp)) {
          val entries = state.entries
          // Keys come from CallsListEntryKey, so each call id must be unique in the list; a
          // duplicate key makes LazyColumn throw. Stable keys also keep each row's remembered state
          // with its call when the list changes.
          items(
            count = entries.size,
            key = ItemKeyLookup(CallsListEntryKey, entries),
            contentType = ItemContentTypeLookup(NoContentType, entries),
          ) { index ->
            // The index comes from the lazy list and reads entries directly, so entries must match
            // the list's count and keys or the lookup throws.
            val entry = entries[index]
            // Headers are uppercased with the device locale, so the result varies by language, as
            // with Turkish dotted and dotless i. Rows delegate to CallHistoryRow, and a tap passes
            // the contact and the conversation to onCallClick.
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
                  textColor = textColor,
                  textSecondary = textSecondary,
                  missedRed = missedRed,
                  callBlue = callBlue,
                  actionFill = rowActionFill,
                  actionBorder = rowActionBorder,
                  timeFormatter = timeFormatter,
                  onRowVoiceCall = { onCallClick(entry.item.call.contactId, entry.item.conversationId) },
                )
            }
          }
        }
      }
    }
  }
}

/**
 * Square 36 dp button with rounded corners; indication is null, so a tap shows no ripple or other
 * press feedback.
 */
@Composable
private fun NewCallTopButton(onClick: () -> Unit) {
  val isDark = isXentropInDarkTheme()
  val shape = RoundedCornerShape(14.dp)
  val fill = if (isDark) Color.White.copy(alpha = 0.075f) else Color(0xFFF4F7FA)
  val border = if (isDark) Color.White.copy(alpha = 0.12f) else Color(0xFFAEBAC5).copy(alpha = 0.78f)
  val iconTint = if (isDark) Color.White.copy(alpha = 0.92f) else Color(0xFF141A21)
  // Remembered so the same interaction source is kept across recompositions instead of a new one
  // each time.
  val interactionSource = remember { MutableInteractionSource() }
  Box(
    modifier =
      Modifier
        .size(36.dp)
        .clip(shape)
        .background(fill)
        .border(0.5.dp, border, shape)
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          onClick = onClick,
        ),
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = "New call",
      tint = iconTint,
      modifier = Modifier.size(19.dp),
    )
  }
}

/**
 * The whole row and the round call button both invoke onRowVoiceCall; a tap on the button is taken
 * by its own clickable, so it starts one call, not two.
 */
@Composable
private fun CallHistoryRow(
  item: CallLogListItem,
  textColor: Color,
  textSecondary: Color,
  missedRed: Color,
  callBlue: Color,
  actionFill: Color,
  actionBorder: Color,
  timeFormatter: DateFormat,
  onRowVoiceCall: () -> Unit,
) {
  val call = item.call
  // The destructured triple is label, tint and icon; the tint colors both the small direction icon
  // and the subtitle text so they always match.
  val (subtitle, subtitleColor, directionIcon) = callSubtitleAndIcon(call, missedRed, textSecondary)
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .clickable(onClick = onRowVoiceCall)
        .padding(horizontal = TerraDimens.spacing.lg, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    TerraAvatar(
      displayName = item.displayName,
      size = TerraAvatarSize.Medium,
      imageUrl = item.avatarUrl,
    )
    Spacer(Modifier.width(14.dp))
    // Weight 1f gives the name and subtitle all width left after the avatar and the right column,
    // so long names ellipsize instead of pushing the time and button off the row.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = item.displayName,
        style = MaterialTheme.typography.bodyLarge.copy(
          fontWeight = FontWeight.Medium,
          letterSpacing = Ton618Typography.trackingBody
        ),
        color = textColor,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(2.dp))
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(
          imageVector = directionIcon,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = subtitleColor,
        )
        Spacer(Modifier.width(4.dp))
        Text(
          text = subtitle,
          style = MaterialTheme.typography.bodySmall.copy(letterSpacing = Ton618Typography.trackingLabel),
          color = subtitleColor,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    Spacer(Modifier.width(8.dp))
    // Shows only the time of day from call.timestamp, read as epoch milliseconds by Date; the day
    // comes from the header entries above.
    Column(horizontalAlignment = Alignment.End) {
      Text(
        text = timeFormatter.format(Date(call.timestamp)),
        style = MaterialTheme.typography.labelSmall,
        color = textSecondary,
      )
      // Remembered per row so the button keeps one interaction source across recompositions.
      val actionInteractionSource = remember { MutableInteractionSource() }
      Box(
        modifier =
          Modifier.padding(top = 5.dp)
            .size(36.dp)
            .clip(CircleShape)
            .background(actionFill)
            .border(0.6.dp, actionBorder, CircleShape)
            .clickable(
              interactionSource = actionInteractionSource,
              indication = null,
              onClick = onRowVoiceCall,
            ),
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          imageVector = Icons.Outlined.Call,
          contentDescription = "Voice call",
          tint = callBlue,
          modifier = Modifier.size(18.dp),
        )
      }
    }
  }
}

/**
 * Maps a call to its subtitle, tint and icon. Missed calls use the red tint and the missed icon,
 * declined calls use the missed icon with the muted tint, and unanswered calls keep the direction
 * icon. Every other status shows the duration if positive, else a type label; for example, an
 * outgoing voice call of 90 seconds gives "1:30" with the outgoing icon, while a video call with
 * duration 0 gives "Video call".
 */
private fun callSubtitleAndIcon(
  call: CallEntity,
  missedRed: Color,
  muted: Color,
): Triple<String, Color, androidx.compose.ui.graphics.vector.ImageVector> {
  // type 1 is a video call
  val isVideo = call.type == CallEntity.TYPE_VIDEO
  val incomingIcon = Icons.AutoMirrored.Filled.CallReceived
  val outgoingIcon = Icons.AutoMirrored.Filled.CallMade
  val missedIcon = Icons.AutoMirrored.Filled.CallMissed
  // direction 1 is an incoming call
  val directionIcon = if (call.direction == CallEntity.DIRECTION_INCOMING) incomingIcon else outgoingIcon
  // Only status decides the label; direction affects the icon only in the no-answer and default
  // branches, since missed and declined always use the missed icon.
  return when (call.status) {
    // missed
    CallEntity.STATUS_MISSED ->
      Triple(
        if (isVideo) "Missed video call" else "Missed call",
        missedRed,
        missedIcon,
      )
    // declined
    CallEntity.STATUS_REJECTED ->
      Triple("Declined", muted, missedIcon)
    // not answered
    CallEntity.STATUS_NO_ANSWER ->
      Triple("No answer", muted, directionIcon)
    else -> {
      // A duration of 0 or less yields null, so the elvis on the next lines falls back to the type
      // label instead of showing "0:00".
      val durationPart = if (call.duration > 0L) formatDurationShort(call.duration) else null
      val typeLabel = if (isVideo) "Video call" else "Call"
      val sub = durationPart ?: typeLabel
      Triple(sub, muted, directionIcon)
    }
  }
}

/**
 * Formats seconds as minutes and zero-padded seconds with no hour field: 125 gives "2:05" and 3725
 * gives "62:05". Negative input is clamped to 0, giving "0:00".
 */
private fun formatDurationShort(totalSeconds: Long): String {
  val s = totalSeconds.coerceAtLeast(0)
  val m = s / 60
  val r = s % 60
  // %02d pads single-digit seconds, so 5 seconds prints as "05" and not "5".
  return String.format("%d:%02d", m, r)
}

/**
 * Page and chrome helpers return the same pair of colors, so the header blends into the page below
 * the divider.
 */
@Composable
private fun callsPageColor(): Color = if (isXentropInDarkTheme()) Color.Black else Color(0xFFD7DEE7)

@Composable
private fun callsChromeColor(): Color = if (isXentropInDarkTheme()) Color.Black else Color(0xFFD7DEE7)

@Composable
private fun callsDividerColor(): Color =
  if (isXentropInDarkTheme()) Color.White.copy(alpha = 0.12f) else Color(0xFF9DA9B5).copy(alpha = 0.5f)

@Composable
private fun callsPrimaryText(): Color = if (isXentropInDarkTheme()) Color.White else Color(0xFF141A21)

@Composable
private fun callsSecondaryText(): Color =
  if (isXentropInDarkTheme()) Color.White.copy(alpha = 0.52f) else Color(0xFF65717D)

/**
 * Shown only when not loading and the entry list is empty; it takes no callbacks, so the
 * placeholder itself cannot be tapped.
 */
@Composable
private fun EmptyCallsState(
  isDark: Boolean,
  callBlue: Color,
  textColor: Color,
  textSecondary: Color,
) {
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier.padding(40.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(
        modifier =
          Modifier
            .size(80.dp)
            .drawBehind {
              // The radius is size.minDimension, the full 80 dp side rather than half of it, so
              // the circle reaches past the box; drawBehind adds no clipping, and the gradient
              // fades the accent color to transparent outward.
              drawCircle(
                brush = Brush.radialGradient(
                  listOf(callBlue.copy(alpha = if (isDark) 0.18f else 0.13f), Color.Transparent)
                ),
                radius = size.minDimension,
              )
            },
        contentAlignment = Alignment.Center,
      ) {
        Box(
          modifier =
            Modifier
              .size(56.dp)
              .clip(CircleShape)
              .background(if (isDark) Color(0xFF080C11) else Color(0xFFF4F7FA))
              .border(
                0.7.dp,
                if (isDark) Color.White.copy(alpha = 0.08f) else Color(0xFFAEBAC5).copy(alpha = 0.78f),
                CircleShape,
              ),
          contentAlignment = Alignment.Center,
        ) {
          Icon(
            imageVector = Icons.Outlined.Phone,
            contentDescription = null,
            tint = callBlue,
            modifier = Modifier.size(24.dp),
          )
        }
      }
      Spacer(Modifier.height(24.dp))
      Text(
        text = "No call history yet",
        style = MaterialTheme.typography.titleSmall.copy(
          fontWeight = FontWeight.Medium,
          letterSpacing = Ton618Typography.trackingTitle
        ),
        color = textColor,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = "Calls you make or receive appear here.\nTap + to call a contact.",
        style = MaterialTheme.typography.bodySmall.copy(
          letterSpacing = Ton618Typography.trackingBody,
          lineHeight = 20.sp
        ),
        color = textSecondary,
        textAlign = TextAlign.Center,
      )
    }
  }
}
