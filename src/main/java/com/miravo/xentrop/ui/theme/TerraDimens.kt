/*
 * Gathers the theme tokens in one place; the spacing, radius and elevation getters read
 * composition locals, so they work only inside composable code.
 */
package com.miravo.xentrop.ui.theme

import androidx.compose.runtime.Composable

object TerraDimens {
    val typography = Ton618Typography

    val spacing: TerraSpacing
        @Composable
        get() = LocalTerraSpacing.current

    val radius: TerraRadius
        @Composable
        get() = LocalTerraRadius.current

    val elevation: TerraElevation
        @Composable
        get() = LocalTerraElevation.current
}
