/*
 * Gives each conversation a stable notification ID inside CONVERSATION_ID_RANGE and stores it in
 * private shared preferences. An ID lives under two keys: conversation to ID, and ID to owning
 * conversation. A next-ID pointer makes allocation continue from the last assigned slot and wrap
 * around the range. Reply and mark-read request codes are derived from the conversation ID by
 * fixed offsets. The companion holds the fixed IDs kept out of allocation and cancels the
 * secure-wake placeholder.
 */
package com.miravo.xentrop.service.notification

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

class NotificationIdRegistry(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun conversationNotificationId(conversationId: String): Int {
        // A missing key reads as 0. That is outside the range, so it falls through to allocation,
        // as does any stored value outside the range.
        prefs.getInt(conversationKey(conversationId), 0)
            .takeIf { it in CONVERSATION_ID_RANGE }
            ?.let { return it }

        var candidate = prefs.getInt(KEY_NEXT_CONVERSATION_ID, CONVERSATION_ID_RANGE.first)
        // This brings a stored pointer that is out of range or reserved onto a usable slot first.
        while (candidate !in CONVERSATION_ID_RANGE || candidate in RESERVED_IDS) {
            candidate = nextConversationId(candidate)
        }

        // It probes forward until a slot has no owner or already belongs to this conversation,
        // skipping slots taken by others.
        while (true) {
            val owner = ownerFor(candidate)
            if (owner == null || owner == conversationId) break
            candidate = nextConversationId(candidate)
            while (candidate !in CONVERSATION_ID_RANGE || candidate in RESERVED_IDS) {
                candidate = nextConversationId(candidate)
            }
        }

        // commit() writes synchronously, so both mappings and the advanced pointer are saved
        // before the ID is returned. Inside @Synchronized, two calls in this instance cannot hand
        // out the same slot.
        prefs.edit()
            .putInt(conversationKey(conversationId), candidate)
            .putString(ownerKey(candidate), conversationId)
            .putInt(KEY_NEXT_CONVERSATION_ID, nextConversationId(candidate))
            .commit()

        return candidate
    }

    /**
     * Example: ID 100000 gives reply code 110000 and mark-read code 120000.
     */
    fun replyRequestCode(conversationId: String): Int =
        actionRequestCode(conversationNotificationId(conversationId), ACTION_REPLY_OFFSET)

    fun markReadRequestCode(conversationId: String): Int =
        actionRequestCode(conversationNotificationId(conversationId), ACTION_MARK_READ_OFFSET)

    private fun ownerFor(notificationId: Int): String? = prefs.getString(ownerKey(notificationId), null)

    private fun nextConversationId(current: Int): Int =
        if (current >= CONVERSATION_ID_RANGE.last) CONVERSATION_ID_RANGE.first else current + 1

    private fun conversationKey(conversationId: String) = "conversation_id_$conversationId"

    private fun ownerKey(notificationId: Int) = "owner_$notificationId"

    private fun actionRequestCode(notificationId: Int, offset: Int): Int =
        notificationId + offset

    companion object {
        private const val PREFS_NAME = "notification_id_registry"
        private const val KEY_NEXT_CONVERSATION_ID = "next_conversation_id"
        private const val ACTION_REPLY_OFFSET = 10_000
        private const val ACTION_MARK_READ_OFFSET = 20_000

        const val REALTIME_SUPERVISOR = 1001
        const val TEST_PUSH = 1002
        const val SECURE_WAKE_PLACEHOLDER_ID = 0
        const val SECURE_WAKE_PLACEHOLDER_TAG = "xentrop_secure_wake"

        /**
         * It cancels by tag and ID together, so only the notification posted with that tag is
         * removed.
         */
        fun cancelSecureWakePlaceholder(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(SECURE_WAKE_PLACEHOLDER_TAG, SECURE_WAKE_PLACEHOLDER_ID)
        }
        const val MESSAGE_GROUP_SUMMARY = 4000

        val RESERVED_IDS = setOf(
            REALTIME_SUPERVISOR,
            TEST_PUSH,
            MESSAGE_GROUP_SUMMARY,
            2001,
            3001,
            3003,
        )
        val CONVERSATION_ID_RANGE = 100_000..999_999
    }
}
