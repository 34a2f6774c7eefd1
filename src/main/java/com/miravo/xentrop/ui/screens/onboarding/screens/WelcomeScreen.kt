/*
 * Renders the onboarding welcome screen on a dark full-screen background. The logo, title and
 * tagline sit in the upper area, with one wide primary button and a row of two smaller actions
 * below them. WelcomeScreen holds no state: each of its three callbacks is wired straight to one
 * control, so the caller decides where each choice leads. Two private helpers draw those controls.
 * WelcomePrimaryButton is a solid white Material button, and WelcomeCompactAction is a translucent
 * clickable surface whose brightness depends on an emphasis flag.
 */
package com.miravo.xentrop.ui.screens.onboarding.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miravo.xentrop.R
import com.miravo.xentrop.ui.theme.Ton618Dark
import com.miravo.xentrop.ui.theme.Ton618Dimens

/**
 * Welcome & brand reveal: logo, title and the entry actions.
 */
@Composable
fun WelcomeScreen(
    onGetStarted: () -> Unit,
    onEnterpriseOnboarding: () -> Unit,
    onRestore: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Ton618Dark.voidBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // Status-bar and navigation-bar padding come before the horizontal padding, which keeps
        // every child clear of the system bars. The weighted spacers only share the height left
        // inside that inset area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = Ton618Dimens.screenPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This weight and the 0.58 spacer share the leftover height and sum to 1. With 500dp
            // left over, about 210dp goes above the logo and 290dp below the tagline, so the brand
            // block sits above the vertical center.
            Spacer(modifier = Modifier.weight(0.42f))

            Image(
                painter = painterResource(id = R.drawable.xentrop_logo),
                contentDescription = "Xentrop",
                modifier = Modifier.size(74.dp)
            )

            Spacer(modifier = Modifier.height(30.dp))

            Text(
                text = "XENTROP",
                color = Ton618Dark.textPrimary,
                style = MaterialTheme.typography.displayMedium.copy(
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = 0.8.sp,
                    lineHeight = 40.sp
                ),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The 292dp cap makes the tagline wrap onto centered lines rather than run across a
            // wide screen.
            Text(
                text = "Sovereign Coordination Infrastructure",
                modifier = Modifier.widthIn(max = 292.dp),
                color = Ton618Dark.textSecondary.copy(alpha = 0.68f),
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.W300,
                    letterSpacing = 1.1.sp,
                    lineHeight = 19.sp
                ),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.weight(0.58f))

            // widthIn comes before fillMaxWidth, so the button fills the available width but never
            // exceeds 330dp. In the reverse order the cap would act on an already-filled width.
            WelcomePrimaryButton(
                text = "Enterprise Access",
                onClick = onEnterpriseOnboarding,
                modifier = Modifier
                    .widthIn(max = 330.dp)
                    .fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(14.dp))

            // The row uses the same 330dp cap so its edges line up with the primary button. Both
            // children have weight 1f and split the width left after the 10dp gap, so 330dp gives
            // 160dp each.
            Row(
                modifier = Modifier
                    .widthIn(max = 330.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // "Start Setup" calls onGetStarted and uses the plain style, while "Log in" calls
                // onRestore and is the emphasized one.
                WelcomeCompactAction(
                    text = "Start Setup",
                    onClick = onGetStarted,
                    modifier = Modifier.weight(1f),
                    emphasized = false
                )
                WelcomeCompactAction(
                    text = "Log in",
                    onClick = onRestore,
                    modifier = Modifier.weight(1f),
                    emphasized = true
                )
            }

            // This fixed gap is added on top of the navigation-bar inset, so the buttons always
            // keep 34dp above the bottom bar.
            Spacer(modifier = Modifier.height(34.dp))
        }
    }
}

@Composable
private fun WelcomePrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first and the fixed 48dp height is chained after it. Zero
    // default elevation keeps the white button flat against the dark background.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color.Black
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge.copy(
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.4.sp
            )
        )
    }
}

@Composable
private fun WelcomeCompactAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false
) {
    // The flag switches three opacities at once. Emphasized controls get text at 0.9 (instead of
    // 0.74), a fill at 0.075 (instead of 0.045) and a border at 0.14 (instead of 0.09), so "Log
    // in" stands out slightly.
    val contentColor = if (emphasized) {
        Ton618Dark.textPrimary.copy(alpha = 0.9f)
    } else {
        Ton618Dark.textSecondary.copy(alpha = 0.74f)
    }

    // The click handler is attached through the modifier after the 42dp height, so the whole
    // fixed-height surface responds to taps. Both elevations are 0, so the fill and border alone
    // set the surface apart.
    Surface(
        modifier = modifier
            .height(42.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = Color.White.copy(alpha = if (emphasized) 0.075f else 0.045f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(0.6.dp, Color.White.copy(alpha = if (emphasized) 0.14f else 0.09f))
    ) {
        // The Box centers the single label both ways inside the 42dp surface.
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = contentColor,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 0.2.sp
                ),
                textAlign = TextAlign.Center
            )
        }
    }
}
