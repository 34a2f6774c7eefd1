package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the QR scanner screen.
internal object ComposableSingletonsQrScannerScreenKt {
    internal val lambda_1: @Composable() () -> Unit = {
    ComposableSingletonsQrScannerScreenKt1()
}
internal val lambda_2: @Composable() () -> Unit = {
    ComposableSingletonsQrScannerScreenKt2()
}
/**
 * Only this lambda has a RowScope receiver, so it fits Row-based slots such as button content.
 */
internal val lambda_3: @Composable() RowScope.() -> Unit = {
    ComposableSingletonsQrScannerScreenKt3()
}
}
