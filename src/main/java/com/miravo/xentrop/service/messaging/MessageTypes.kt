/*
 * Shared internal string constants naming message and control kinds, plus one duration value in
 * milliseconds.
 */
package com.miravo.xentrop.service.messaging

/**
 * MSG_TYPE_TEXT is the value written to the "type" field of the payload that sendTextMessage
 * builds.
 */
internal const val MSG_TYPE_CONTROL = "control"
internal const val MSG_TYPE_TEXT = "text"
internal const val MSG_TYPE_IMAGE = "image"
internal const val MSG_TYPE_FILE = "file"
internal const val MSG_TYPE_VOICE = "voice"
internal const val MSG_TYPE_VIDEO = "video"
internal const val MSG_TYPE_MEDIA = "media"
internal const val MSG_TYPE_CALL_SIGNAL = "call_signal"
/**
 * Constants with the CTRL_ prefix are separate from the MSG_TYPE_ ones, even where the strings are
 * similar.
 */
internal const val CTRL_TYPING = "typing"
internal const val CTRL_VIEWED = "viewed"
internal const val CTRL_DELETE_MESSAGE = "delete"
internal const val CTRL_DELETE_FOR_EVERYONE = "delete_everyone"
internal const val CTRL_STOP_TYPING = "stop_typing"
internal const val CTRL_REACTION = "reaction"
internal const val CTRL_EDIT_MESSAGE = "edit"
internal const val MSG_TYPE_HANDSHAKE = "handshake"
internal const val MSG_TYPE_HANDSHAKE_RESPONSE = "handshake_response"
internal const val MSG_TYPE_KEY_ROTATION = "key_rotation"
internal const val MSG_TYPE_RECEIPT = "receipt"
internal const val MSG_TYPE_PROFILE = "profile"
/**
 * 3600000 ms equals one hour.
 */
internal const val EPOCH_DURATION_MS = 3600000L
