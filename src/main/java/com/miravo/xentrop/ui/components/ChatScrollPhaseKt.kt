@file:JvmName("ChatScrollPhaseKt")

package com.miravo.xentrop.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** True while a chat message list is scrolling. */
val LocalChatListScrolling: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
