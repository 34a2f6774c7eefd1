/*
 * Bundles the Uri a backup document was written to, whether it was finalized, and a nullable
 * display name.
 */
package com.miravo.xentrop.service.backup

import android.net.Uri

data class BackupDocumentWriteResult(
    val uri: Uri,
    val finalized: Boolean,
    val displayName: String?
)
