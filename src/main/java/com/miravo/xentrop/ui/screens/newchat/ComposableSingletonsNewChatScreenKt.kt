package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the new chat screen.
internal object ComposableSingletonsNewChatScreenKt {
    /**
     * These are held as vals, so each lambda is a single instance reused across recompositions.
     * That lets Compose skip slots whose content lambda has not changed.
     */
    internal val lambda_1: @Composable() () -> Unit = {
    ComposableSingletonsNewChatScreenKt1()
}
/**
 * These two have LazyItemScope receivers, so they can only be passed as lazy list item content.
 */
internal val lambda_2: @Composable() LazyItemScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt8()
}
internal val lambda_3: @Composable() LazyItemScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt9()
}
/**
 * The RowScope receivers fit slots whose content is laid out in a Row, such as Material button
 * content.
 */
internal val lambda_4: @Composable() RowScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt10()
}
internal val lambda_5: @Composable() RowScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt11()
}
internal val lambda_6: @Composable() () -> Unit = {
    ComposableSingletonsNewChatScreenKt12()
}
internal val lambda_7: @Composable() () -> Unit = {
    ComposableSingletonsNewChatScreenKt13()
}
internal val lambda_8: @Composable() RowScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt14()
}
internal val lambda_9: @Composable() RowScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt15()
}
/**
 * Lambda numbers do not follow function numbers; lambda_10 calls Kt2.
 */
internal val lambda_10: @Composable() () -> Unit = {
    ComposableSingletonsNewChatScreenKt2()
}
internal val lambda_11: @Composable() () -> Unit = {
    ComposableSingletonsNewChatScreenKt3()
}
internal val lambda_12: @Composable() RowScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt4()
}
internal val lambda_13: @Composable() () -> Unit = {
    ComposableSingletonsNewChatScreenKt5()
}
internal val lambda_14: @Composable() RowScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt6()
}
internal val lambda_15: @Composable() RowScope.() -> Unit = {
    ComposableSingletonsNewChatScreenKt7()
}
}
