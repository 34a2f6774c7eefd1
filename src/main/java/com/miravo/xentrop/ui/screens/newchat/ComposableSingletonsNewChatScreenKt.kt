/*
 * Holds each new-chat UI piece as a composable lambda kept in a field of one object, so a caller
 * can pass the same lambda instance on every recomposition instead of building a new one. Each
 * field only forwards to one composable from this package. The field's receiver type (none,
 * LazyItemScope or RowScope) decides which kind of content slot it fits.
 */
package com.miravo.xentrop.ui.screens.newchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the new chat screen.
internal object ComposableSingletonsNewChatScreenKt {
    internal val backIcon: @Composable() () -> Unit = {
    NewChatBackIcon()
}
/**
 * The LazyItemScope receiver lets this and networkFooter serve as lazy-list item content, which
 * their target functions need because they are extensions on that scope.
 */
internal val contactsHeader: @Composable() LazyItemScope.() -> Unit = {
    NewChatContactsHeader()
}
internal val networkFooter: @Composable() LazyItemScope.() -> Unit = {
    NewChatNetworkFooter()
}
/**
 * Fields typed RowScope.() -> Unit match the shape of Material button content; the label functions
 * they call ignore the scope.
 */
internal val addByLinkConfirmLabel: @Composable() RowScope.() -> Unit = {
    NewChatAddByLinkConfirmLabel()
}
internal val addByLinkCancelLabel: @Composable() RowScope.() -> Unit = {
    NewChatAddByLinkCancelLabel()
}
internal val addManuallyTitle: @Composable() () -> Unit = {
    NewChatAddManuallyTitle()
}
internal val publicKeyHint: @Composable() () -> Unit = {
    NewChatPublicKeyHint()
}
internal val addManuallyConfirmLabel: @Composable() RowScope.() -> Unit = {
    NewChatAddManuallyConfirmLabel()
}
internal val addManuallyCancelLabel: @Composable() RowScope.() -> Unit = {
    NewChatAddManuallyCancelLabel()
}
internal val addByLinkTitle: @Composable() () -> Unit = {
    NewChatAddByLinkTitle()
}
internal val addByLinkHint: @Composable() () -> Unit = {
    NewChatAddByLinkHint()
}
internal val qrCodeDoneLabel: @Composable() RowScope.() -> Unit = {
    NewChatQrCodeDoneLabel()
}
internal val qrCodeTitle: @Composable() () -> Unit = {
    NewChatQrCodeTitle()
}
internal val copyLinkLabel: @Composable() RowScope.() -> Unit = {
    NewChatCopyLinkLabel()
}
internal val shareLabel: @Composable() RowScope.() -> Unit = {
    NewChatShareLabel()
}
}
