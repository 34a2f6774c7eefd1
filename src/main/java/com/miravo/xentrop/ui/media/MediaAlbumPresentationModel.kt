/*
 * Groups album media messages with shared timestamp and sender labels, the sender side and one
 * combined status.
 */
package com.miravo.xentrop.ui.media

import com.miravo.xentrop.ui.screens.chat.MessageStatus

data class MediaAlbumPresentationModel(
    val batchId: String?,
    val messages: List<MediaPresentationModel>,
    val timestampLabel: String,
    val senderLabel: String,
    val isFromMe: Boolean,
    val aggregateStatus: MessageStatus
) {
    /**
     * Recomputed on every read, keeping the messages whose isReady is true in their original
     * order.
     */
    val readyMessages: List<MediaPresentationModel>
        get() = messages.filter(MediaPresentationModel::isReady)
}
