/*
 * Copies the content behind a Uri into a new temp file in the app cache on the IO dispatcher, then
 * returns that file.
 */
package com.miravo.xentrop.ui.screens.onboarding

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackupTempFile(
    vm: OnboardingViewModel,
    uri: Uri
): File = withContext(Dispatchers.IO) {
    val tmp = File.createTempFile("xentrop_restore_", ".xbk", vm.app.cacheDir)
    try {
        // A null stream from the resolver becomes an exception, so it reaches the same cleanup as
        // a failed copy.
        vm.app.contentResolver.openInputStream(uri)?.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        } ?: throw Exception("Cannot read file")
    } catch (e: Throwable) {
        // A failed copy leaves no partial file in the cache, and the caller gets a file only on
        // success.
        tmp.delete()
        throw e
    }
    tmp
}
