/*
 * Maps a height to minus half of it; 200 gives -100.
 */
package com.miravo.xentrop.ui.screens.chat

internal object ChatOutboxStateOverlaySlideInOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int = -fullHeight / 2
}
