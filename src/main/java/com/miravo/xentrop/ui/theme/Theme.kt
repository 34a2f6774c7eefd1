package com.miravo.xentrop.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.miravo.xentrop.ui.design.LocalLighting
import com.miravo.xentrop.ui.design.darkLighting
import com.miravo.xentrop.ui.design.lightLighting

// Xentrop Core Color Tokens

// ============================================
// Core Palette
// ============================================

val TerraCyan = Color(0xFFA0C4FF)
val TerraCyanLight = Color(0xFFB8D4FF)
val TerraCyanDark = Color(0xFF7BA3E0)  // Slightly darker variant

// Accent colors
val TerraTeal = Color(0xFFA0C4FF)
/**
 * The gradient stops repeat TerraCyanLight, TerraCyan and TerraCyanDark, running from light to
 * dark.
 */
val TerraGradientStart = Color(0xFFB8D4FF)     // Light
val TerraGradientMid = Color(0xFFA0C4FF)
val TerraGradientEnd = Color(0xFF7BA3E0)       // Dark

// ============================================
// Backgrounds & Surfaces - Dark Mode
// Uses Ton618Dark tokens for consistency
// ============================================

val TerraDark = Ton618Dark.voidBlack           // Primary background
val TerraDarkSurface = Ton618Dark.deepSpace
val TerraDarkElevated = Ton618Dark.nebula
val TerraGlass = Ton618Dark.eventHorizon

// ============================================
// Backgrounds & Surfaces - Light Mode
// Uses Ton618Light tokens for consistency
// ============================================

val TerraLightBg = Ton618Light.titaniumWhite         // Primary background
/**
 * This is the same white that LightColorScheme uses as its surface.
 */
val TerraLightSurface = Color(0xFFFFFFFF)            // Pure white
val TerraLightCard = Ton618Light.steelMist

// ============================================
// Chat-specific colors - Dark Mode
// ============================================

val BubbleSent = Color(0xFF0A1520)             // Dark navy for sent messages
/**
 * This shares deepSpace with TerraDarkSurface and the dark scheme surface.
 */
val BubbleReceived = Ton618Dark.deepSpace      // Received messages (uses Ton618Dark token)

// ============================================
// Chat-specific colors - Light Mode
// ============================================

val BubbleSentLight = Color(0xFF5B8DEF)        // Blue for sent in light mode
/**
 * This shares steelMist with TerraLightCard and the light scheme surfaceVariant.
 */
val BubbleReceivedLight = Ton618Light.steelMist    // Light for received in light mode

// Text on dark
val TextOnDark = Ton618Dark.textPrimary        // Primary text (uses Ton618Dark token)
val TextOnDarkMuted = Ton618Dark.textSecondary // Secondary text (uses Ton618Dark token)

// Aliases
val TerraForest = TerraCyan
val TerraForestLight = TerraCyanLight
val TerraForestDark = TerraCyanDark
val TerraAmber = TerraForest
val TerraAmberLight = TerraForestLight
val TerraSand = TerraLightCard

// ============================================
// Dark Color Scheme
// Uses Ton618Dark semantic tokens where applicable
// ============================================

private val DarkColorScheme = darkColorScheme(
    primary = Ton618Dark.accent,
    onPrimary = Color(0xFF0D1A33),
    primaryContainer = Color(0xFF1A2840),
    onPrimaryContainer = Ton618Dark.accentBright,

    secondary = Ton618Dark.accent,
    onSecondary = Color(0xFF0D1A33),
    secondaryContainer = Color(0xFF152030),
    onSecondaryContainer = Ton618Dark.accentBright,

    tertiary = Ton618Dark.accentBright,
    onTertiary = Color(0xFF0D1A33),

    background = Ton618Dark.voidBlack,
    onBackground = TextOnDark,

    surface = Ton618Dark.deepSpace,
    onSurface = TextOnDark,
    surfaceVariant = Ton618Dark.nebula,
    onSurfaceVariant = TextOnDarkMuted,

    error = Color(0xFFF87171),
    onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFECACA),

    outline = Ton618Dark.glassBorder,
    outlineVariant = Ton618Dark.glassSubtle
)

// ============================================
// Light Color Scheme
// Uses Ton618Light semantic tokens where applicable.
// ============================================

private val LightColorScheme = lightColorScheme(
    primary = Ton618Light.accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0EAFF),
    onPrimaryContainer = Color(0xFF1A3366),
    inversePrimary = Ton618Dark.accent,
    secondary = Ton618Light.accentDeep,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD4E2FF),
    onSecondaryContainer = Color(0xFF0D1A33),
    tertiary = TerraCyanDark,
    onTertiary = Color.White,

    background = Ton618Light.titaniumWhite,
    onBackground = Ton618Light.textPrimary,

    surface = Color.White,
    onSurface = Ton618Light.textPrimary,
    surfaceVariant = Ton618Light.steelMist,
    onSurfaceVariant = Ton618Light.textSecondary,

    inverseSurface = Ton618Dark.voidBlack,
    inverseOnSurface = Ton618Dark.textPrimary,

    error = Color(0xFFDC2626),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),

    outline = Color(0xFFD0D0D8),
    outlineVariant = Ton618Light.aluminumBase
)

// ============================================
// Theme CompositionLocal for dark mode
// Provides dark mode flag to composables that: Can't access Material3 ColorScheme easily
// ============================================

val LocalXentropDarkTheme = staticCompositionLocalOf { true }

/**
 * Xentrop effect gradients.
 * These use the same Ton618Dark colors in both light and dark themes.
 */
val TerraGradient: Brush
    /**
     * Each read builds a new Brush. Callers that need a stable instance must remember it
     * themselves.
     */
    @Composable
    get() = Brush.verticalGradient(
        colors = listOf(
            Ton618Dark.cyan,
            Ton618Dark.cyanBright
        )
    )

val TerraGradientHorizontal: Brush
    @Composable
    get() = Brush.horizontalGradient(
        colors = listOf(
            Ton618Dark.cyan,
            Ton618Dark.cyanBright
        )
    )

val TerraGradientSubtle: Brush
    @Composable
    get() = Brush.verticalGradient(
        colors = listOf(
            Ton618Dark.cyan.copy(alpha = 0.6f),
            Ton618Dark.cyan.copy(alpha = 0.3f)
        )
    )

val GlassGradient: Brush
    @Composable
    get() = Brush.verticalGradient(
        colors = listOf(
            Ton618Dark.glassHighlight,
            Ton618Dark.glassSubtle
        )
    )

/**
 * Helper to check if current theme is dark.
 * Useful when you need to conditionally show light/dark specific UI.
 */
@Composable
fun isXentropInDarkTheme(): Boolean = LocalXentropDarkTheme.current

/**
 * The defaults give the fixed dark scheme. Outside this provider, LocalXentropDarkTheme also
 * reports true.
 */
@Composable
fun XentropTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic color is only available on API 31 and above. On older devices this branch is
        // skipped even when dynamicColor is true, and the fixed schemes below apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext is read only inside this branch, so the fixed schemes never touch the
            // context.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    
    val view = LocalView.current
    // In previews the view is in edit mode and there is no Activity window to change, so the
    // window updates are skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the window follows each change of
        // darkTheme.
        SideEffect {
            // The view's context must be the Activity itself for this cast to succeed.
            val window = (view.context as Activity).window
            // The status bar always uses the fixed background tokens, even when a dynamic scheme
            // is active. These match the background of DarkColorScheme and LightColorScheme.
            window.statusBarColor = if (darkTheme) Ton618Dark.voidBlack.toArgb() else Ton618Light.titaniumWhite.toArgb()
            // A light theme gets a light bar, so the icons are drawn dark to stay visible. A dark
            // theme gets light icons.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }
    
    // Lighting tokens depend only on darkTheme, not on dynamicColor.
    val lightingTokens = if (darkTheme) darkLighting() else lightLighting()

    // Spacing, radius and elevation are new default instances on each composition.
    // LocalXentropDarkTheme carries the same flag that picked the scheme, so readers agree with
    // MaterialTheme.
    CompositionLocalProvider(
        LocalTerraSpacing provides TerraSpacing(),
        LocalTerraRadius provides TerraRadius(),
        LocalTerraElevation provides TerraElevation(),
        LocalLighting provides lightingTokens,
        LocalXentropDarkTheme provides darkTheme
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}

/**
 * Dark theme wrapper - convenient alias for dark mode.
 */
@Composable
fun XentropDarkTheme(content: @Composable () -> Unit) {
    XentropTheme(darkTheme = true, content = content)
}

/**
 * Light theme wrapper - convenient alias for light mode.
 */
@Composable
fun XentropLightTheme(content: @Composable () -> Unit) {
    XentropTheme(darkTheme = false, content = content)
}
