package com.miravo.xentrop.ui.screens.onboarding

/**
 * Shared do-nothing callback passed as ProfileSetupScreen's onPhotoClick; as a data object, every use
 * passes the same instance.
 */
internal data object ProfilePhotoClickNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
