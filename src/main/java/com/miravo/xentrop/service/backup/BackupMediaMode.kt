/*
 * Two media modes, each carrying a fixed string in its wireName property.
 */
package com.miravo.xentrop.service.backup

enum class BackupMediaMode(val wireName: String) {
    MetadataOnly("metadata_only"),
    LocalMedia("local_media"),
}
