package com.miravo.xentrop.service.messaging

import com.miravo.xentrop.data.entity.MessageEntity

/**
 * Content kinds of a message row, with the codes stored in [MessageEntity.contentType].
 */
enum class MessageContentType(val value: Int) {
    Text(MessageEntity.TYPE_TEXT),
    Image(MessageEntity.TYPE_IMAGE),
    Video(MessageEntity.TYPE_VIDEO),
    File(MessageEntity.TYPE_FILE),
    Audio(MessageEntity.TYPE_VOICE),
    Location(MessageEntity.TYPE_LOCATION),
    Contact(MessageEntity.TYPE_CONTACT),
    Call(MessageEntity.TYPE_CALL);

    companion object {
        /** Maps an envelope "type" to the stored content kind; unknown types are text. */
        fun fromEnvelopeType(type: String): MessageContentType = when (type) {
            MSG_TYPE_IMAGE, MSG_TYPE_MEDIA -> Image
            MSG_TYPE_VIDEO -> Video
            MSG_TYPE_FILE -> File
            MSG_TYPE_VOICE -> Audio
            else -> Text
        }
    }
}
