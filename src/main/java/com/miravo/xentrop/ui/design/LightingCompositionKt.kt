package com.miravo.xentrop.ui.design

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provides [LightingTokens] for the subtree. Throws when missing.
 */
val LocalLighting = staticCompositionLocalOf<LightingTokens> {
    // With a static local, reading it without a provider throws during composition rather than
    // falling back to a default.
    error(
        "LocalLighting not provided — wrap with XentropTheme " +
            "(or CompositionLocalProvider(LocalLighting provides …)).",
    )
}
