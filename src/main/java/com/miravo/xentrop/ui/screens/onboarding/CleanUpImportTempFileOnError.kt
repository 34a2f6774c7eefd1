/*
 * Deletes the import temp file after an error; false means it remains.
 */
package com.miravo.xentrop.ui.screens.onboarding

import java.io.File

private fun cleanUpImportTempFileOnError(tempFile: File): Boolean {
    return tempFile.delete()
}
