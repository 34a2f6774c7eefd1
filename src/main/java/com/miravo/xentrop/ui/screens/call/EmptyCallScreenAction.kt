package com.miravo.xentrop.ui.screens.call

import androidx.compose.runtime.Composable

/** No-op action. */
@Composable
private fun EmptyCallAction() = {}
