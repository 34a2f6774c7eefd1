/*
 * Deletes the preflight temp file, returning whether deletion succeeded.
 */
package com.miravo.xentrop.ui.screens.onboarding

import java.io.File

private fun cleanUpPreflightTempFile(tempFile: File): Boolean {
    return tempFile.delete()
}
