package com.miravo.xentrop.ui.design

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.cbrt
import kotlin.math.max

/** Ease-out cubic: 1 - (1 - t)³, com t limitado a [0, 1]. */
fun easeOutCubic(t: Float): Float {
    val f = 1f - t.coerceIn(0f, 1f)
    return 1f - f * f * f
}

/**
 * This undoes easeOutCubic on [0, 1]. For y ≈ 0.169 it gives 1 - cbrt(0.831) ≈ 0.06.
 */
private fun inverseEaseOutCubic(y: Float): Float = (1.0 - cbrt(1.0 - y.coerceIn(0f, 1f))).toFloat()

/**
 * Repouso no fim do feed em [reverseLayout]: 0,06.
 * Quando [listState.canScrollBackward] é false, a fração bruta não desce abaixo do `t` linear
 * que corresponde a este repouso.
 */
private const val LEGACY_IDLE_SCROLL_T_FLOOR = 0.06f
private val LEGACY_REVERSE_IDLE_PERCEPTUAL_U_MIN = easeOutCubic(LEGACY_IDLE_SCROLL_T_FLOOR)
/**
 * A round trip through the ease and its inverse gives back about 0.06, the linear floor.
 */
private val LEGACY_INVERSE_REVERSE_FLOOR: Float
    get() = inverseEaseOutCubic(LEGACY_REVERSE_IDLE_PERCEPTUAL_U_MIN)

internal fun rawScrollFraction(
    listState: LazyListState,
    reverseLayout: Boolean,
    px: Float,
): Float {
    val pixelsScrolled = listState.firstVisibleItemScrollOffset
    val firstIndex = listState.firstVisibleItemIndex
    val rawBase = when {
        // At the end anchor of a reverse list, the fraction is the offset over 120 dp. For
        // example, 30 px with 240 px per 120 dp gives 0.125.
        reverseLayout && !listState.canScrollBackward ->
            (pixelsScrolled / px).coerceIn(0f, 1f)
        // Any other reverse position, or being past the first item, counts as fully scrolled.
        reverseLayout || firstIndex > 0 ->
            1f
        else ->
            (pixelsScrolled / px).coerceIn(0f, 1f)
    }
    return if (reverseLayout && !listState.canScrollBackward) {
        // Sem scroll para trás (anchor no último item): a fração não desce abaixo do repouso.
        max(rawBase, LEGACY_INVERSE_REVERSE_FLOOR)
    } else {
        rawBase
    }
}

/**
 * Fração de scroll (0..1) sobre os primeiros 120 dp; só é atualizada fora de um scroll ativo.
 */
@Composable
fun rememberScrollFraction(listState: LazyListState, reverseLayout: Boolean = false): Float {
    val density = LocalDensity.current
    val px = remember(density) { with(density) { 120.dp.toPx() } }
    val smooth = remember { mutableFloatStateOf(LEGACY_IDLE_SCROLL_T_FLOOR) }

    LaunchedEffect(listState, reverseLayout, px) {
        // Amostra inicial antes de começar a observar o scroll.
        val firstSample = rawScrollFraction(listState, reverseLayout, px)
        // This is applied even if a scroll is already running. Later samples taken mid-scroll are
        // dropped.
        smooth.floatValue = firstSample
        snapshotFlow { rawScrollFraction(listState, reverseLayout, px) to listState.isScrollInProgress }
            .collect { (smoothed, isDragging) ->
                // Atualizar só fora do scroll ativo.
                if (!isDragging) smooth.floatValue = smoothed
            }
    }
    return smooth.floatValue
}
