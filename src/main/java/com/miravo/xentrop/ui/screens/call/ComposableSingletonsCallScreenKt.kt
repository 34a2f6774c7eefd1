package com.miravo.xentrop.ui.screens.call

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$CallScreenKt` {
	/**
	 * Content for animating a String: each new value is drawn centred in dim, thin, widely spaced
	 * text.
	 */
	internal val lambda_1: @Composable AnimatedContentScope.(String) -> Unit = { text ->
		Text(
			text = text,
			color = TextDim,
			fontSize = 14.sp,
			fontWeight = FontWeight.W200,
			letterSpacing = 3.sp,
			textAlign = TextAlign.Center
		)
	}

}
