package com.miravo.xentrop.ui.screens.call

import androidx.compose.runtime.Composable

/**
 * Returns a lambda, so rejectCall runs only when it is invoked, never during composition.
 */
@Composable
private fun CallScreenRejectCall(viewModel: CallViewModel): () -> Unit = { viewModel.rejectCall() }
