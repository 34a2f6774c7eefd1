/*
 * Builds onboarding pages from one private frame that both public scaffolds delegate to; they
 * differ only in whether an action area is passed. The frame pads for the status bar, navigation
 * bar and keyboard, keeps a fixed-height back row, scrolls the title, subtitle and body together,
 * and places any action content below the scroll area. The arrow is shown or hidden purely by
 * whether onBack is null.
 */
package com.miravo.xentrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.miravo.xentrop.ui.theme.Ton618Dimens
import com.miravo.xentrop.ui.theme.Ton618Typography

/**
 * Onboarding page: back arrow (hidden when [onBack] is null, e.g. while a step is busy), title,
 * subtitle and a scrolling body.
 */
@Composable
fun TerraOnboardingScaffold(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Passing null for actionContent leaves the body to fill the height down to the bottom insets.
    OnboardingFrame(title, subtitle, onBack, modifier, actionContent = null, content = content)
}

/**
 * [TerraOnboardingScaffold] with an action area pinned under the scrolling body, so the step's
 * buttons stay reachable above the keyboard.
 */
@Composable
fun TerraOnboardingActionScaffold(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actionContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Same frame, but with a non-null action area below the scrolling body.
    OnboardingFrame(title, subtitle, onBack, modifier, actionContent = actionContent, content = content)
}

/**
 * Shared layout for both scaffolds; the only branches are the back arrow, the subtitle and the
 * action area.
 */
@Composable
private fun OnboardingFrame(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)?,
    modifier: Modifier,
    actionContent: (@Composable () -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
) {
    // imePadding shrinks the whole frame while the keyboard is open, which is what keeps the
    // action area visible above it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        // The row keeps its height without an arrow, so titles line up across steps.
        Box(modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp)) {
            // Only the arrow depends on onBack; the 56dp row stays either way.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.onBackground
                    )
                }
            }
        }
        // weight(1f) gives the scroll area the height left after the back row and any action area,
        // so the action area stays fixed below it while the body scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Ton618Dimens.screenPadding)
        ) {
            // The title scrolls with the body rather than staying pinned.
            Text(
                text = title,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Normal,
                color = MaterialTheme.colorScheme.onBackground,
                letterSpacing = Ton618Typography.trackingHeadline
            )
            // A null or empty subtitle drops both the text and its 8dp spacer, so the title sits
            // directly above the section spacing.
            if (!subtitle.isNullOrEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The section gap sets the body apart from the header; the trailing element gap keeps
            // the last body item off the scroll area's bottom edge.
            Spacer(Modifier.height(Ton618Dimens.sectionSpacing))
            content()
            Spacer(Modifier.height(Ton618Dimens.elementSpacing))
        }
        // Drawn outside the scroll column, so action buttons do not scroll away with a long body.
        if (actionContent != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Ton618Dimens.screenPadding, vertical = Ton618Dimens.elementSpacing)
            ) {
                actionContent()
            }
        }
    }
}
