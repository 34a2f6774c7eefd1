/*
 * Writes already encrypted media bytes to the given file, replacing any existing contents.
 */
package com.miravo.xentrop.service.messaging

import java.io.File

fun MessageSender.writeMediaFile(mediaFile: File, encryptedData: ByteArray) {
    mediaFile.writeBytes(encryptedData)
}
