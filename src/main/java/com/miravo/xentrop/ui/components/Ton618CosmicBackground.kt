package com.miravo.xentrop.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import dev.chrisbanes.haze.HazeState

/**
 * Xentrop Cosmic Background — Full-screen deep-space atmospheric layer.
 * Draws behind all UI content and hands the haze state to the content.
 */
@Composable
fun Ton618CosmicBackground(
    modifier: Modifier = Modifier,
    style: Ton618BackgroundStyle = Ton618BackgroundStyle.VIGNETTE_GLOW,
    state: HazeState = remember { HazeState() },
    content: @Composable (HazeState) -> Unit,
) {
    // Light and dark each get their own background functions for the same style, so a new style
    // needs a branch in both.
    val isDark = isXentropInDarkTheme()

    // Box stacks children in call order, so the background layers are emitted first and
    // content(state) last to paint over them.
    Box(modifier = modifier.fillMaxSize()) {
        // ── Cosmic Layers (behind content) ──
        if (isDark) {
            // Any style without a branch draws no layer, so content shows over whatever lies
            // behind this Box.
            when (style) {
                // Only one of these backgrounds is composed at a time.
                Ton618BackgroundStyle.VIGNETTE_GLOW -> Ton618VignetteGlowBackground()
                Ton618BackgroundStyle.GRID -> Ton618GridBackground()
                else -> { /* no background layer */ }
            }
        } else {
            // Light theme — soft off-white base with faint blue accents
            when (style) {
                Ton618BackgroundStyle.VIGNETTE_GLOW -> Ton618LightVignetteBackground()
                Ton618BackgroundStyle.GRID -> Ton618LightGridBackground()
                else -> { }
            }
        }

        // ── Content on top ──
        content(state)
    }
}

/**
 * Dark vignette with soft light-blue glows on a pitch black base.
 */
@Composable
private fun Ton618VignetteGlowBackground() {
    // Layers paint in child order, and each translucent gradient blends over the layers before it.
    // Gradient centers and radii are fixed pixel values, so glow positions don't follow screen
    // size. On a 1080 px wide screen, the glow centered at x = 850 sits right of center.
    Box(modifier = Modifier.fillMaxSize()) {
        // 1. Solid Pitch Black Base
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF000000)))

        // 2. Deep-Space Vignette Layer
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF101018), // Dark blue-gray
                        Color(0xFF080810), // Deep void
                        Color(0xFF040408), // Near-black
                        Color(0xFF000000)  // Pure black
                    ),
                    radius = 1000f
                )
            )
        )

        // 3. Singularity Glow
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0x40A0C4FF), // Soft light-blue core glow
                        Color(0x20A0C4FF),
                        Color(0x0AA0C4FF), // Fading blue
                        Color.Transparent
                    ),
                    center = Offset(850f, 350f),
                    radius = 600f
                )
            )
        )
        
        // 4. Secondary Ambient Glow (Deep space dust)
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0x30A0C4FF), // Light-blue dust
                        Color(0x10A0C4FF),
                        Color.Transparent
                    ),
                    center = Offset(150f, 1600f),
                    radius = 450f
                )
            )
        )

        // 5. Very subtle wide glow overlay
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0x18A0C4FF),
                        Color.Transparent
                    ),
                    center = Offset(500f, 1000f),
                    radius = 800f
                )
            )
        )
    }
}

/**
 * Light theme vignette — bright center fading to soft gray edges,
 * with faint blue accents.
 */
@Composable
private fun Ton618LightVignetteBackground() {
    // The base colour matches the vignette's second stop, so the vignette blends into it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Solid off-white base
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F7)))

        // Subtle vignette — near-white center, edges cool gray
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFFCFCFE),  // near-white at center
                        Color(0xFFF5F5F7),  // matches base
                        Color(0xFFE8E8ED),  // very subtle cool gray
                        Color(0xFFE0E0E8),  // gentle fade
                    ),
                    radius = 1000f
                )
            )
        )

        // Accent — very faint blue glow top-right
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0x305B8DEF),  // soft blue
                        Color(0x155B8DEF),
                        Color.Transparent
                    ),
                    center = Offset(800f, 350f),
                    radius = 500f
                )
            )
        )

        // Cool accent — faint blue bottom-left
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0x205B8DEF),  // barely-there blue
                        Color.Transparent
                    ),
                    center = Offset(200f, 1500f),
                    radius = 400f
                )
            )
        )
    }
}

/**
 * Drawn Grid — deep space grid on a black background.
 */
@Composable
private fun Ton618GridBackground() {
    // With no center given, radialGradient centers on the box. Past the radius, the last colour is
    // clamped outward, so beyond 1000 px the layer is flat black.
    Box(modifier = Modifier.fillMaxSize()) {
        // 1. Base Pitch Black Background
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF000000)))
        
        // 2. Subtle Blue Center Glow
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF080810), // Tiny hint of cosmic blue
                        Color(0xFF000000)
                    ),
                    radius = 1000f * 1.4f
                )
            )
        )

        // 3. The Grid (spacing in pixels)
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Spacing is in raw pixels, so the grid looks denser on higher-density screens.
            val gridSize = 50f
            // Alpha 0x0D is 13/255, about 5%.
            val lineColor = Color(0x0DFFFFFF) // ~5% opacity white
            
            // The strict < stops a line from being drawn at x == width. A 1080 px canvas gets
            // lines at 0, 50, … 1050, which is 22 lines. A zero-width canvas draws none.
            var x = 0f
            while (x < size.width) {
                drawLine(
                    color = lineColor,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 0.5f
                )
                x += gridSize
            }
            // Same stepping as the x loop, but for horizontal lines.
            var y = 0f
            while (y < size.height) {
                drawLine(
                    color = lineColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 0.5f
                )
                y += gridSize
            }
        }

        // 4. Grid Fading (The "Deep" effect)
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Transparent,
                        Color(0x40000000), // Darker edges
                        Color(0x80000000)
                    ),
                    radius = 1000f
                )
            )
        )
    }
}

/**
 * Light theme grid — very faint dark grid on an off-white background.
 */
@Composable
private fun Ton618LightGridBackground() {
    // The grid is drawn over the base and under the vignette, so the edge fade tints the lines
    // too.
    Box(modifier = Modifier.fillMaxSize()) {
        // Off-white base
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F7)))

        // Faint dark grid lines (spacing in pixels)
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Spacing is in raw pixels and matches the dark grid, so switching theme keeps the
            // lines in place.
            val gridSize = 50f
            // Alpha 0x08 is 8/255, about 3%, over a near-black blue.
            val lineColor = Color(0x08000020) // ~3% opacity — barely visible

            // The strict < skips a line at the right edge. A zero-width canvas draws none.
            var x = 0f
            while (x < size.width) {
                drawLine(
                    color = lineColor,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 0.5f
                )
                x += gridSize
            }
            var y = 0f
            while (y < size.height) {
                drawLine(
                    color = lineColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 0.5f
                )
                y += gridSize
            }
        }

        // Subtle vignette to keep it from being flat
        Box(
            modifier = Modifier.fillMaxSize().background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color(0x10E8E8EC) // very soft edge fade
                    ),
                    radius = 1000f
                )
            )
        )
    }
}
