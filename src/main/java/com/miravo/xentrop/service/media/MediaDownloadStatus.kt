/*
 * Download states carry stable integer codes; fromCode maps any unknown code, such as 9, to NONE
 * rather than throwing.
 */
package com.miravo.xentrop.service.media

enum class MediaDownloadStatus(val code: Int) {
    NONE(0),
    REMOTE_PENDING(1),
    LOCAL_READY(2),
    FAILED_RECOVERABLE(3),
    UNRECOVERABLE(4);

    companion object {
        fun fromCode(code: Int): MediaDownloadStatus {
            return values().firstOrNull { it.code == code } ?: NONE
        }
    }
}
