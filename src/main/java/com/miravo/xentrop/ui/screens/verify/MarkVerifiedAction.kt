/*
 * Wraps markVerified in a callback that runs only when invoked.
 */
package com.miravo.xentrop.ui.screens.verify

internal fun markVerifiedAction(viewModel: VerifyContactViewModel): () -> Unit = {
    viewModel.markVerified()
}
