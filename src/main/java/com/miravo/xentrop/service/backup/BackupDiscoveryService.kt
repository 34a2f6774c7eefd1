/*
 * Lists readable .xbk files inside a user-chosen document tree, newest first. A blank URI, a tree
 * that cannot be resolved, or any error while listing yields an empty list.
 */
package com.miravo.xentrop.service.backup

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/** SAF-oriented discovery: scans a tree URI for .xbk files via [DocumentFile]. */
class BackupDiscoveryService(private val context: Context) {

    fun discover(folderUri: String?): List<BackupFileSuggestion> {
        if (folderUri.isNullOrBlank()) {
            return emptyList()
        }
        return runCatching {
            val root = DocumentFile.fromTreeUri(context, Uri.parse(folderUri))
                ?: return emptyList()
            // Only direct children of the tree are scanned, with no descent into subfolders, and
            // the extension match ignores case.
            root.listFiles()
                .filter { it.isFile && it.canRead() && it.name?.endsWith(".xbk", ignoreCase = true) == true }
                .map { doc ->
                    BackupFileSuggestion(
                        uri = doc.uri.toString(),
                        name = doc.name ?: "Xentrop backup",
                        sizeBytes = doc.length(),
                        lastModified = doc.lastModified(),
                    )
                }
                .sortedByDescending { it.lastModified }
        }.getOrDefault(emptyList())
    }
}
