package com.miravo.xentrop.ui.components

import androidx.compose.runtime.compositionLocalOf

/**
 * Provides the current GlassTokens to descendant composables.
 * Defaults to null when no tokens have been provided.
 */
val LocalGlassTokens = compositionLocalOf<GlassTokens?> { null }
