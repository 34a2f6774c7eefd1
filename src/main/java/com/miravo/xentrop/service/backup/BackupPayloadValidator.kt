/*
 * Checks a parsed backup payload by rejecting versions below 1 and payloads without identity, then
 * following the references inside it. Each message must name a conversation listed in the payload,
 * each delivery receipt a listed message, and each direct conversation a listed contact. The first
 * broken link stops validation with an IllegalArgumentException from require.
 */
package com.miravo.xentrop.service.backup

import org.json.JSONObject

internal object BackupPayloadValidator {
    fun validate(payload: JSONObject, version: Int) {
        require(version >= 1) { "Unsupported backup version: $version" }
        require(payload.has("identity")) { "Backup is missing identity data" }

        val conversationIds = payload.optJSONArray("conversations").ids("id")
        val messageIds = payload.optJSONArray("messages").ids("id")

        payload.optJSONArray("messages")?.forEachObject { message ->
            require(message.getString("conversationId") in conversationIds) {
                "Backup has a message without its conversation"
            }
        }

        payload.optJSONArray("deliveryReceipts")?.forEachObject { receipt ->
            require(receipt.getString("messageId") in messageIds) {
                "Backup has a delivery receipt without its message"
            }
        }

        val contactIds = payload.optJSONArray("contacts").ids("id")
        payload.optJSONArray("conversations")?.forEachObject { conversation ->
            val isSavedMessages = conversation.optBoolean("isSavedMessages", false)
            val isGroup = conversation.optBoolean("isGroup", false)
            // Saved-messages and group conversations need no contact, so only the remaining direct
            // conversations are checked.
            if (isSavedMessages || isGroup) return@forEachObject
            // optString yields an empty string when contactId is absent, and this turns it into
            // null so that the check below fails.
            val contactId = conversation.optString("contactId").takeIf { it.isNotEmpty() }
            require(contactId != null && contactId in contactIds) {
                "Backup has a direct conversation without its contact"
            }
        }
    }
}
