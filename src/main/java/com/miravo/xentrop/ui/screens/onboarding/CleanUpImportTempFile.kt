/*
 * Deletes the import temp file; false means the file remains.
 */
package com.miravo.xentrop.ui.screens.onboarding

import java.io.File

private fun cleanUpImportTempFile(tempFile: File): Boolean {
    return tempFile.delete()
}
