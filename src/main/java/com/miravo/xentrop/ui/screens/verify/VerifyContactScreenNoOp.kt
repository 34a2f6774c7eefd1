/*
 * Callback that does nothing; each read yields a new empty lambda.
 */
package com.miravo.xentrop.ui.screens.verify

internal val verifyContactScreenNoOp: () -> Unit
    get() = {}
