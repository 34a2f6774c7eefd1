/*
 * Turns a message's text and optional metadata into a tappable link card. extractFirstUrl finds a
 * link by regex and trims trailing punctuation; the card uses it only when neither the metadata
 * URL nor the explicit preview URL is present. The resolved target gives both the host line shown
 * without metadata and the intent sent on tap, and a null target makes the card inert. Each
 * metadata field is drawn only when present.
 */
package com.miravo.xentrop.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.miravo.xentrop.ui.theme.Ton618Typography

private val UrlPattern = Regex("""(?i)\bhttps?://[^\s<>"]+""")

/**
 * The first http(s) link in [text], without trailing sentence punctuation ("see https://a.b/c."
 * gives "https://a.b/c"), or null when there is none.
 */
fun extractFirstUrl(text: String): String? {
    // find returns the leftmost match, so with several links only the first is used.
    val match = UrlPattern.find(text) ?: return null
    return match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '\'').takeIf { it.length > "https://".length }
}

/**
 * Link card under a text bubble. With [linkMeta] it shows the preview image, site, title and
 * description; without it, only the link's host. A tap opens the link found in [url] (or
 * [linkPreviewUrl]) in the browser.
 */
@Composable
fun TerraLinkPreviewCard(
    url: String,
    linkMeta: LinkMeta?,
    linkPreviewUrl: String?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val tokens = rememberGlassTokens()
    // Precedence: the metadata URL, then the explicit preview URL, then the first link found in
    // the text.
    val target = linkMeta?.url ?: linkPreviewUrl ?: extractFirstUrl(url)
    // When there is no target, or the parsed URI has no host, the raw url text is shown instead.
    val host = target?.let { Uri.parse(it).host } ?: url
    val cardBg = if (tokens.isDark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.05f)

    Column(
        modifier = modifier
            .padding(top = 6.dp)
            .width(240.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBg)
            .clickable(enabled = target != null) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the intent start even when LocalContext is not
                    // an Activity.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: ActivityNotFoundException) {
                    // No browser installed: the tap does nothing.
                }
            }
    ) {
        // The image area appears only when the metadata has an image URL, so cards without one are
        // shorter.
        if (linkMeta?.imageUrl != null) {
            AsyncImage(
                model = linkMeta.imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(120.dp)
            )
        }
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            // The top line is the site name when known, otherwise the host from above.
            Text(
                text = linkMeta?.siteName ?: host,
                style = MaterialTheme.typography.labelSmall,
                color = tokens.accent,
                letterSpacing = Ton618Typography.trackingLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Title and description are each limited (2 and 3 lines), so one long field cannot
            // grow the card without bound.
            linkMeta?.title?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = tokens.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            linkMeta?.description?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = tokens.textSecondary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
