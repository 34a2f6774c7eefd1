/*
 * Wraps the view model's markUnverified call in a no-argument callback.
 */
package com.miravo.xentrop.ui.screens.verify

internal fun markUnverifiedAction(viewModel: VerifyContactViewModel): () -> Unit = {
    viewModel.markUnverified()
}
