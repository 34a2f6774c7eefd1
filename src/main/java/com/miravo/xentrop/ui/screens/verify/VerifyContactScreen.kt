/*
 * Renders the safety-number screen for one contact as a single Compose column. Every value on it
 * comes from the view model's uiState. VerifyContactScreen asks the view model to load the contact
 * and passes any scanned QR text to it. While loading, the screen shows only a spinner. Otherwise
 * it stacks a hero, a scan-result banner, the safety-number panel, a scan action, a status row and
 * one decision button. The buttons only call the view model, and the screen changes once uiState
 * emits a new value. The small helpers at the end pick colours, font weights and shadow from
 * isXentropInDarkTheme, so every panel follows the current theme.
 */
package com.miravo.xentrop.ui.screens.verify

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.miravo.xentrop.ui.components.TerraSettingsScaffold
import com.miravo.xentrop.ui.components.Ton618Glass
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme

/**
 * viewModel defaults to the Compose viewModel() lookup, which returns the instance scoped to the
 * current ViewModelStoreOwner, so recompositions reuse one view model rather than creating a new
 * one. onScanQr defaults to a no-op, so the scan row can be tapped without effect when no handler
 * is given.
 */
@Composable
fun VerifyContactScreen(
    contactPublicKey: String,
    onBack: () -> Unit,
    onScanQr: () -> Unit = {},
    scannedQrData: String? = null,
    viewModel: VerifyContactViewModel = viewModel()
) {
    // collectAsState subscribes while this composable is in composition, and each emitted state
    // recomposes the parts that read uiState.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on contactPublicKey, so loadContact runs once on first composition and again only when
    // a different key arrives. A key change cancels the running effect coroutine before the new
    // one starts.
    LaunchedEffect(contactPublicKey) {
        viewModel.loadContact(contactPublicKey)
    }

    // Feed scanned QR data into the ViewModel when it arrives
    LaunchedEffect(scannedQrData) {
        // The effect restarts only when scannedQrData changes, and null, the default, skips the
        // call. Receiving the same string twice in a row does not call onQrScanned again, because
        // the key is unchanged.
        scannedQrData?.let { viewModel.onQrScanned(it) }
    }

    TerraSettingsScaffold(
        title = "Safety Number",
        onBack = onBack
    ) {
        // While loading, only the spinner is drawn, so no panel reads contactName or sharedCode
        // before the load has produced them.
        if (uiState.isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(64.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Every child below is inset by 22dp on each side, and this column supplies the
            // theme-dependent page colour behind the gaps.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(verifyPageBackground()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                VerifyTopDivider()
                Spacer(modifier = Modifier.height(22.dp))

                VerifyHero(
                    contactName = uiState.contactName,
                    isVerified = uiState.isVerified
                )

                Spacer(modifier = Modifier.height(26.dp))

                // Scan result banner (shown only after a scan)
                VerifyScanResultBanner(
                    result = uiState.scanResult,
                    contactName = uiState.contactName
                )

                // VerifyScanResultBanner draws nothing for NONE, so this gap is added only when a
                // banner is visible. Without the check, an empty 16dp gap would follow the 26dp
                // one.
                if (uiState.scanResult != ScanResult.NONE) {
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Safety number
                SafetyNumberPanel(
                    sharedCode = uiState.sharedCode,
                    contactName = uiState.contactName
                )

                Spacer(modifier = Modifier.height(18.dp))

                // Scan QR action
                VerifyActionPill(
                    icon = Icons.Filled.QrCodeScanner,
                    title = "Scan QR code",
                    subtitle = "Compare on their phone",
                    onClick = onScanQr
                )

                Spacer(modifier = Modifier.height(18.dp))

                // Verification status
                VerifyStatusPanel(isVerified = uiState.isVerified)

                Spacer(modifier = Modifier.height(18.dp))

                // The lambdas forward to the view model. The button shown flips only after uiState
                // reports the new isVerified.
                VerifyDecisionButton(
                    isVerified = uiState.isVerified,
                    onMarkVerified = { viewModel.markVerified() },
                    onMarkUnverified = { viewModel.markUnverified() }
                )

                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}


@Composable
private fun VerifyTopDivider() {
    // The 22dp inset matches the panels below, so the divider's ends line up with their edges.
    HorizontalDivider(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp),
        thickness = .5.dp,
        color = verifyDividerColor()
    )
}

/**
 * Builds the header from the name and the flag only. It keeps no state of its own.
 */
@Composable
private fun VerifyHero(
    contactName: String,
    isVerified: Boolean
) {
    val primaryText = verifyPrimaryText()
    val secondaryText = verifySecondaryText()
    val accentColor = Ton618Glass.accentColor()
    val mutedText = verifyMutedText()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 74dp circle has the same fixed fill in both themes. Only the icon inside depends on
        // isVerified.
        Box(
            modifier = Modifier
                .size(74.dp)
                .clip(CircleShape)
                .background(Color(0xFF151B23)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (isVerified) Icons.Filled.VerifiedUser else Icons.Filled.Shield,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.White.copy(alpha = 0.96f)
            )
        }

        Spacer(modifier = Modifier.height(18.dp))
        // A blank or whitespace-only name falls back to "Contact". A long name is cut to one line
        // with an ellipsis.
        Text(
            text = contactName.ifBlank { "Contact" },
            color = primaryText,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 26.sp,
                fontWeight = verifyHeroWeight(),
                letterSpacing = 0.1.sp
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(5.dp))
        // The caption takes the accent colour only when verified, and otherwise the theme's
        // secondary text colour.
        Text(
            text = if (isVerified) {
                "Verified - Safety number trusted"
            } else {
                "Unverified - Compare safety number"
            },
            color = if (isVerified) accentColor else secondaryText,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 11.sp,
                fontWeight = verifyCaptionWeight(),
                letterSpacing = 1.8.sp
            ),
            textAlign = TextAlign.Center
        )

        // The reminder appears only while unverified, so marking the contact verified makes the
        // hero 6dp plus one text line shorter.
        if (!isVerified) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Only mark verified after comparing with the other person.",
                color = mutedText,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 12.sp,
                    fontWeight = verifyBodyWeight(),
                    letterSpacing = 0.2.sp
                ),
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The four values of one scan-result row, unpacked together by [VerifyScanResultBanner].
 */
private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

@Composable
private fun VerifyScanResultBanner(
    result: ScanResult,
    contactName: String
) {
    /**
     * The when covers all four ScanResult values. The three rows are unpacked through the
     * componentN functions that the data class generates.
     */
    val (icon, title, detail, color) = when (result) {
        ScanResult.MATCH -> Quad(
            Icons.Filled.CheckCircle,
            "Keys match",
            "This is the real $contactName.",
            Color(0xFF34C759)
        )
        ScanResult.MISMATCH -> Quad(
            Icons.Filled.Warning,
            "Keys do not match",
            "Do not trust this chat until identity is resolved.",
            Color(0xFFFF5A5F)
        )
        ScanResult.UNRECOGNIZED -> Quad(
            Icons.Filled.ErrorOutline,
            "QR not recognized",
            "Ask them to show their Xentrop profile QR.",
            Color(0xFFFFB020)
        )
        // For NONE the composable returns before emitting anything, so the banner takes no space
        // at all.
        ScanResult.NONE -> return
    }

    /**
     * Here tint colours the icon, because forceDarkIconWell stays false.
     */
    VerifyInfoRow(
        icon = icon,
        title = title,
        subtitle = detail,
        tint = color,
        modifier = Modifier.padding(horizontal = 22.dp)
    )
}

@Composable
private fun SafetyNumberPanel(
    sharedCode: String,
    contactName: String
) {
    // The frame matches VerifyInfoRow: same radius, surface, border and light-theme shadow, so the
    // panel and the rows look like one set.
    val primaryText = verifyPrimaryText()
    val secondaryText = verifySecondaryText()
    val shape = RoundedCornerShape(Ton618Glass.inputFieldRadius)

    // Modifier order matters here. The outer 22dp padding comes first, so the shadow and border
    // sit inside the margin. The shadow precedes clip, so it is not clipped away. The inner
    // padding is last, so the text is inset from the border. Horizontally, the text starts 22 + 18
    // = 40dp from the column's edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .then(verifyLayerModifier(shape))
            .clip(shape)
            .background(verifySolidSurface())
            .border(
                width = 0.7.dp,
                color = verifyBorderColor(),
                shape = shape
            )
            .padding(horizontal = 18.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "SAFETY NUMBER",
            color = secondaryText,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 11.sp,
                fontWeight = verifyCaptionWeight(),
                letterSpacing = 1.8.sp
            )
        )

        Spacer(modifier = Modifier.height(14.dp))
        // The monospace font keeps each character the same width across wrapped lines. The 38sp
        // line height over a 30sp font leaves about 8sp between the lines of a long code.
        // fillMaxWidth with center alignment centres every line.
        Text(
            text = sharedCode,
            modifier = Modifier.fillMaxWidth(),
            color = primaryText,
            fontSize = 30.sp,
            fontWeight = verifyCodeWeight(),
            fontFamily = FontFamily.Monospace,
            letterSpacing = 3.2.sp,
            textAlign = TextAlign.Center,
            lineHeight = 38.sp
        )

        Spacer(modifier = Modifier.height(16.dp))
        // A blank name becomes "your contact", so the sentence still reads correctly before a name
        // is known.
        Text(
            text = "This number should match on both phones. Compare it with ${contactName.ifBlank { "your contact" }} before marking verified.",
            color = secondaryText,
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 12.sp,
                fontWeight = verifyBodyWeight(),
                letterSpacing = 0.25.sp
            ),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Reuses VerifyInfoRow. The padding comes before clickable, so the 22dp side margins are outside
 * the tap area.
 */
@Composable
private fun VerifyActionPill(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    VerifyInfoRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        tint = Color.White,
        modifier = Modifier
            .padding(horizontal = 22.dp)
            .clickable(onClick = onClick),
        forceDarkIconWell = true
    )
}

/**
 * Picks the icon, texts and tint from the flag alone. Two states give exactly two possible rows.
 */
@Composable
private fun VerifyStatusPanel(isVerified: Boolean) {
    val icon = if (isVerified) Icons.Filled.VerifiedUser else Icons.Filled.Shield
    val title = if (isVerified) "Verified" else "Not yet verified"
    val subtitle = if (isVerified) {
        "You marked this identity as trusted"
    } else {
        "Safety number has not been confirmed"
    }
    // The accent colour marks the verified state. A fixed colour is used while unverified, the
    // same in both themes.
    val color = if (isVerified) Ton618Glass.accentColor() else Color(0xFF5B8DEF)
    VerifyInfoRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        tint = color,
        modifier = Modifier.padding(horizontal = 22.dp)
    )
}

/**
 * Shared by the banner, the scan action and the status panel. The caller's modifier comes first,
 * so its padding or click handling wraps the whole framed row.
 */
@Composable
private fun VerifyInfoRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tint: Color,
    modifier: Modifier = Modifier,
    forceDarkIconWell: Boolean = false
) {
    val primaryText = verifyPrimaryText()
    val secondaryText = verifySecondaryText()
    val shape = RoundedCornerShape(Ton618Glass.inputFieldRadius)
    // forceDarkIconWell is checked first, so it wins over the theme. Otherwise dark theme uses a
    // faint white well (alpha 0.055) and light theme a stronger one (alpha 0.42).
    val iconWellColor = when {
        forceDarkIconWell -> Color(0xFF151B23)
        isXentropInDarkTheme() -> Color.White.copy(alpha = 0.055f)
        else -> Color.White.copy(alpha = 0.42f)
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(verifyLayerModifier(shape))
            .clip(shape)
            .background(verifySolidSurface())
            .border(
                width = 0.7.dp,
                color = verifyBorderColor(),
                shape = shape
            )
            .padding(horizontal = 16.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(iconWellColor),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (forceDarkIconWell) Color.White.copy(alpha = 0.96f) else tint
            )
        }
        Spacer(modifier = Modifier.width(14.dp))
        // weight(1f) gives the texts whatever width is left after the 36dp well and 14dp gap. Long
        // titles then ellipsize at one line and subtitles at two, instead of pushing past the
        // edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = primaryText,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = verifyBodyTitleWeight(),
                    letterSpacing = 0.15.sp
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = subtitle,
                color = secondaryText,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 12.sp,
                    fontWeight = verifyBodyWeight(),
                    letterSpacing = 0.35.sp
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Exactly one of two buttons is emitted: a filled one to verify, or an outlined one to remove
 * verification. Both have the same height, width and radius, so the layout does not shift when the
 * state flips.
 */
@Composable
private fun VerifyDecisionButton(
    isVerified: Boolean,
    onMarkVerified: () -> Unit,
    onMarkUnverified: () -> Unit
) {
    val accentColor = Ton618Glass.accentColor()
    val primaryText = verifyPrimaryText()
    val secondaryText = verifySecondaryText()

    if (!isVerified) {
        // The container colour is fixed in both themes, matching the dark icon wells, and the
        // content is white.
        Button(
            onClick = { onMarkVerified() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .height(50.dp),
            shape = RoundedCornerShape(Ton618Glass.inputFieldRadius),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF151B23),
                contentColor = Color.White
            )
        ) {
            Icon(
                Icons.Filled.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "Mark as Verified",
                fontWeight = verifyBodyTitleWeight(),
                letterSpacing = 0.5.sp
            )
        }
    } else {
        OutlinedButton(
            onClick = { onMarkUnverified() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .height(50.dp),
            shape = RoundedCornerShape(Ton618Glass.inputFieldRadius),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = primaryText),
            border = BorderStroke(1.dp, secondaryText.copy(alpha = 0.28f))
        ) {
            // The explicit accent colour on this Text takes precedence over the button's
            // contentColor for the label.
            Text(
                text = "Remove Verification",
                color = accentColor,
                fontWeight = verifyBodyTitleWeight(),
                letterSpacing = 0.5.sp
            )
        }
    }
}

/**
 * Each helper reads isXentropInDarkTheme when called from composition. A theme change therefore
 * reaches every panel on the next recomposition.
 */
@Composable
private fun verifyPageBackground(): Color {
    return if (isXentropInDarkTheme()) Color.Black else Color(0xFFD7DEE7)
}

@Composable
private fun verifySolidSurface(): Color {
    return if (isXentropInDarkTheme()) Color(0xFF080C11) else Color(0xFFF4F7FA)
}

@Composable
private fun verifyBorderColor(): Color {
    return if (isXentropInDarkTheme()) {
        Color.White.copy(alpha = 0.08f)
    } else {
        Color(0xFFAEBAC5).copy(alpha = 0.86f)
    }
}

@Composable
private fun verifyDividerColor(): Color {
    return if (isXentropInDarkTheme()) {
        Ton618Glass.textMuted().copy(alpha = 0.13f)
    } else {
        Color(0xFF9DA9B5).copy(alpha = 0.5f)
    }
}

@Composable
private fun verifyPrimaryText(): Color {
    return if (isXentropInDarkTheme()) Ton618Glass.textColor() else Color(0xFF141A21)
}

@Composable
private fun verifySecondaryText(): Color {
    return if (isXentropInDarkTheme()) Ton618Glass.textSecondary() else Color(0xFF3E4853)
}

@Composable
private fun verifyMutedText(): Color {
    return if (isXentropInDarkTheme()) Ton618Glass.textMuted() else Color(0xFF65717D)
}

@Composable
private fun verifyHeroWeight(): FontWeight {
    return if (isXentropInDarkTheme()) FontWeight.W200 else FontWeight.W300
}

@Composable
private fun verifyCaptionWeight(): FontWeight {
    return if (isXentropInDarkTheme()) FontWeight.W300 else FontWeight.W400
}

/**
 * Unlike the other helpers, this one is internal, so other files in the module can call it. It
 * returns the same weights as verifyCaptionWeight.
 */
@Composable
internal fun verifyBodyTitleWeight(): FontWeight {
    return if (isXentropInDarkTheme()) FontWeight.W300 else FontWeight.W400
}

@Composable
private fun verifyBodyWeight(): FontWeight {
    return if (isXentropInDarkTheme()) FontWeight.W200 else FontWeight.W300
}

@Composable
private fun verifyCodeWeight(): FontWeight {
    // The code uses W300 in dark theme and W500 in light, the widest weight difference among these
    // helpers.
    return if (isXentropInDarkTheme()) FontWeight.W300 else FontWeight.W500
}

/**
 * Dark theme adds no shadow and returns the empty Modifier. Light theme adds a 2dp shadow with
 * clip = false, so only the shadow is drawn here and the caller's own clip(shape) does the
 * clipping. Callers chain the result with then().
 */
@Composable
private fun verifyLayerModifier(shape: RoundedCornerShape): Modifier {
    return if (isXentropInDarkTheme()) {
        Modifier
    } else {
        Modifier.shadow(elevation = 2.dp, shape = shape, clip = false)
    }
}
