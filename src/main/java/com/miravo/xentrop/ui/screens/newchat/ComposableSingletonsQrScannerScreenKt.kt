/*
 * Keeps the QR scanner's back icon, gallery icon and cancel label as stored composable lambdas;
 * the RowScope receiver on cancelLabel lets it fill a row-scoped content slot.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the QR scanner screen.
internal object ComposableSingletonsQrScannerScreenKt {
    internal val backIcon: @Composable() () -> Unit = {
    QrScannerBackIcon()
}
internal val galleryIcon: @Composable() () -> Unit = {
    QrScannerGalleryIcon()
}
internal val cancelLabel: @Composable() RowScope.() -> Unit = {
    QrScannerCancelLabel()
}
}
