/*
 * Pulls encrypted blobs from relay mailboxes and hands each to MessageProcessor, counting how many
 * were handled successfully. A full sync reads the personal inbox first, then each conversation's
 * current-epoch and previous-epoch mailboxes. The inbox pass and the single-conversation pass each
 * run twice over the blobs: call signals are handled first, and their ids are excluded from
 * ordinary processing. Blobs the processor reports as skipped are not processed again; when a pass
 * skips some and handles nothing, a suppression event is written to the wakeup ledger. Saved
 * Messages blobs are instead decrypted here with the user's own public key and stored directly.
 */
package com.miravo.xentrop.service.messaging

import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.service.reliability.WakeupLedger
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sync Manager — fetches and processes incoming blobs.
 *
 * Uses MessageProcessor for inbox and conversation blobs.
 */
class SyncManager(
    private val messageProcessor: MessageProcessor,
    private val messageEvents: MutableSharedFlow<MessageEvent>,
    private val directCrypto: DirectCrypto
) {
    companion object {
        private const val TAG = "SyncManager"
    }

    private val app: XentropApp = XentropApp.getInstance()
    /**
     * Getter reads app.database and app.relayClient again on each access instead of holding a
     * reference.
     */
    private val database get() = app.database
    private val relayClient get() = app.relayClient

    /**
     * Returns the total of successfully handled items. Fetch and per-blob errors inside the
     * mailbox passes are logged and swallowed, so failure mostly comes from listing conversations
     * or deriving mailboxes.
     */
    suspend fun syncAll(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            var totalCount = 0

            // 1. Sync personal inbox
            totalCount += syncPersonalInbox()

            // 2. Sync conversations and saved messages
            val conversations = database.conversationDao().getAllConversations().first()
            // Both epochs are computed once before the loop, so every conversation in this pass
            // uses the same pair.
            val currentEpoch = DirectCrypto.currentEpoch()
            val previousEpoch = DirectCrypto.previousEpoch()
            Log.d(TAG, "📊 Syncing ${conversations.size} conversations (epoch=$currentEpoch)")
            for (conv in conversations) {
                // Saved Messages derives its mailbox without the conversation id; every other
                // conversation derives it from its id.
                val mailbox = if ((conv.isSavedMessages)) {
                    directCrypto.deriveSavedMessagesMailbox(currentEpoch)
                } else {
                    directCrypto.deriveMailboxForConversation(conv.id, currentEpoch)
                }
                // A conversation whose current mailbox cannot be derived is skipped entirely,
                // including its previous-epoch mailbox.
                if (mailbox == null) {
                    Log.e(TAG, "📊 Conv ${conv.id} cannot derive mailbox — skipping")
                    continue
                }
                // Stores the current-epoch address so syncConversation, which reads mailboxAddress
                // from the row, targets the same mailbox.
                if ((conv.mailboxAddress != mailbox)) {
                    database.conversationDao().updateMailbox(conv.id, mailbox)
                }

                // Blobs may still sit in the previous epoch's mailbox
                val prevMailbox = if ((conv.isSavedMessages)) {
                    directCrypto.deriveSavedMessagesMailbox(previousEpoch)
                } else {
                    directCrypto.deriveMailboxForConversation(conv.id, previousEpoch)
                }

                // listOfNotNull drops a failed previous-epoch derivation, and distinct fetches
                // only once when both epochs give the same address.
                val mailboxesToFetch = listOfNotNull(mailbox, prevMailbox)
                    .distinct()

                for (mb in mailboxesToFetch) {
                    totalCount += syncMailbox(conv, mb)
                }
            }

            if (totalCount > 0) Log.i(TAG, "Synced: $totalCount items")
            Result.success(totalCount)
        } catch (e: Exception) {
            Log.e(TAG, "Sync all failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Returns the number of blobs processed successfully at one mailbox and never throws for fetch
     * or blob errors; on an exception it returns the count reached so far.
     */
    private suspend fun syncMailbox(
        conv: ConversationEntity,
        mailboxAddress: String
    ): Int {
        var count = 0
        try {
            val blobsResult = relayClient.fetchBlobs(mailboxAddress)

            // A failed fetch Result is treated the same as an empty mailbox.
            val blobs = blobsResult.getOrNull() ?: emptyList()
            if (blobs.isNotEmpty()) {
                Log.d(TAG, "📊 Found ${blobs.size} blobs for ${conv.id} at ${mailboxAddress.take(12)}...")
            }

            var skipped = 0
            for (blob in blobs) {
                // Blobs the processor already reports as skipped are counted but not decrypted
                // again.
                if (messageProcessor.isSkippedBlob(blob.id)) {
                    skipped++
                    continue
                }
                try {
                    val result = messageProcessor.processIncomingBlob(
                        mailboxAddress = mailboxAddress,
                        blobId = blob.id,
                        blobData = blob.data
                    )
                    if (result.isSuccess) count++
                } catch (e: Exception) {
                    Log.w(TAG, "Blob ${blob.id} failed, continuing: ${e.message}")
                    continue
                }
            }

            if (skipped > 0) {
                Log.d(TAG, "📊 Skipped $skipped cached-undecryptable blobs for ${conv.id}")
                // The ledger entry is written only when the pass produced nothing new: 3 skipped
                // and 0 processed records skippedCount=3, while 3 skipped and 1 processed records
                // nothing.
                if (count == 0) {
                    recordSkippedBlobSuppression(skipped, "conversation_mailbox", conv.id)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Fetch failed for ${mailboxAddress.take(8)}..., continuing: ${e.message}")
        }
        return count
    }

    /**
     * Reads only the personal inbox, so inbox blobs, including call signals, are handled without
     * walking every conversation.
     */
    suspend fun syncCallCriticalInbox(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            Result.success(syncPersonalInbox())
        } catch (e: Exception) {
            Log.e(TAG, "Call-critical inbox sync failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Runs the inbox pass and then the single-conversation pass. If the conversation pass fails,
     * the result is a failure and the inbox count already processed is not reported.
     */
    suspend fun syncActiveConversationFast(conversationId: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            var count = syncPersonalInbox()
            val result = syncConversation(conversationId)
            if (result.isFailure) {
                // Falls back to a generic exception if the failed Result carries none.
                return@withContext Result.failure(result.exceptionOrNull() ?: Exception("Conversation sync failed"))
            }
            count += result.getOrNull() ?: 0
            if (count > 0) {
                Log.i(TAG, "Fast active sync processed $count items")
            }
            Result.success(count)
        } catch (e: Exception) {
            Log.e(TAG, "Fast active sync failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Sync personal inbox.
     */
    private suspend fun syncPersonalInbox(): Int {
        var count = 0

        // A missing inbox address yields 0 rather than a failure, so callers see an empty success.
        val inboxMailbox = directCrypto.getMyInboxMailbox()
        Log.d(TAG, "📬 My inbox mailbox: $inboxMailbox")
        if (inboxMailbox == null) {
            Log.w(TAG, "Could not derive inbox mailbox")
            return 0
        }

        try {
            val blobsResult = relayClient.fetchBlobs(inboxMailbox)
            val blobs = blobsResult.getOrNull() ?: emptyList()

            Log.d(TAG, "📬 Inbox has ${blobs.size} blobs")

            // The first pass collects ids of blobs handled as call signals, which counts them, so
            // the second pass leaves them alone.
            val blobsToRemove = mutableSetOf<String>()
            for (blob in blobs) {
                if (messageProcessor.isSkippedBlob(blob.id)) {
                    continue
                }
                // Call signals are handled first; handled ones are not processed again below.
                val isTerminal = messageProcessor.processInboxTerminalCallSignal(
                    mailboxAddress = inboxMailbox,
                    blobId = blob.id,
                    blobData = blob.data
                ).getOrDefault(false)
                // getOrDefault(false) treats a failed call-signal attempt as non-terminal, so that
                // blob still goes through ordinary inbox processing below.
                if (isTerminal) {
                    blobsToRemove.add(blob.id)
                    count++
                }
            }

            var skippedBlobCount = 0

            for (blob in blobs) {
                if (blobsToRemove.contains(blob.id)) {
                    continue
                }
                // Skips are counted only in this pass, so a blob skipped in both loops is counted
                // once.
                if (messageProcessor.isSkippedBlob(blob.id)) {
                    skippedBlobCount++
                    continue
                }
                try {
                    val result = messageProcessor.processInboxBlob(
                        myMailbox = inboxMailbox,
                        blobId = blob.id,
                        blobData = blob.data
                    )
                    if (result.isSuccess) {
                        count++
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Inbox blob ${blob.id} failed: ${e.message}")
                }
            }

            if (skippedBlobCount > 0) {
                Log.d(TAG, "📬 Skipped $skippedBlobCount cached-undecryptable inbox blobs")
                // count includes the call signals from the first pass, so a handled call signal
                // also prevents the ledger entry.
                if (count == 0) {
                    recordSkippedBlobSuppression(skippedBlobCount, "personal_inbox", null)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Inbox sync failed: ${e.message}")
        }

        return count
    }

    /**
     * Sync a single conversation.
     */
    suspend fun syncConversation(
        conversationId: String
    ): Result<Int> = withContext(Dispatchers.IO) {
        // Uses only the stored mailbox address, with no previous-epoch fetch, and unlike
        // syncMailbox it turns a missing row, missing address or failed fetch into a failure
        // Result.
        try {
            val conv = database.conversationDao().getConversation(conversationId)
                ?: return@withContext Result.failure(Exception("Conversation not found"))

            val mailboxAddress = conv.mailboxAddress
                ?: return@withContext Result.failure(Exception("No mailbox address"))

            val blobsResult = relayClient.fetchBlobs(mailboxAddress)
            // A failed fetch Result becomes a failure here instead of being read as an empty
            // mailbox.
            val blobs = blobsResult.getOrNull()
                ?: return@withContext Result.failure(Exception("Fetch failed"))

            var count = 0
            var failCount = 0
            var skipped = 0
            // Same two-pass order as the inbox: ids handled as call signals are kept out of the
            // second loop.
            val seenTerminal = mutableSetOf<String>()
            for (blob in blobs) {
                if (messageProcessor.isSkippedBlob(blob.id)) {
                    continue
                }
                // Call signals are handled first; handled ones are not processed again below.
                val isTerminal = messageProcessor.processIncomingTerminalCallSignal(
                    mailboxAddress = mailboxAddress,
                    blobId = blob.id,
                    blobData = blob.data
                ).getOrDefault(false)
                if (isTerminal) {
                    count++
                    seenTerminal.add(blob.id)
                }
            }
            for (blob in blobs) {
                if (seenTerminal.contains(blob.id)) {
                    continue
                }
                // Skip cached-undecryptable blobs
                if (messageProcessor.isSkippedBlob(blob.id)) {
                    skipped++
                    continue
                }
                try {
                    val result = messageProcessor.processIncomingBlob(
                        mailboxAddress = mailboxAddress,
                        blobId = blob.id,
                        blobData = blob.data
                    )
                    if (result.isSuccess) {
                        count++
                    } else {
                        // failCount covers both unsuccessful Results and thrown exceptions. It is
                        // reported in the log but does not affect the returned count.
                        failCount++
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Blob ${blob.id} failed, continuing: ${e.message}")
                    failCount++
                }
            }

            if (count > 0 || failCount > 0) {
                Log.i(TAG, "Synced $count messages ($failCount skipped) for conversation $conversationId")
            }
            // Same suppression rule as the other passes, tagged with this conversation's id.
            if (skipped > 0 && count == 0) {
                recordSkippedBlobSuppression(skipped, "conversation_manual_sync", conversationId)
            }

            Result.success(count)
        } catch (e: Exception) {
            Log.e(TAG, "Sync conversation failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * The scope string tells which pass suppressed the wake, and conversationId is null for the
     * personal inbox.
     */
    private suspend fun recordSkippedBlobSuppression(skippedCount: Int, scope: String, conversationId: String?) {
        app.wakeupLedger.record(
            source = "app",
            category = "message_sync",
            event = "skipped_blob_wake_suppressed",
            status = "skipped",
            reason = "cached_undecryptable_blob",
            conversationId = conversationId,
            details = WakeupLedger.details("skippedCount" to skippedCount, "scope" to scope)
        )
    }

    /**
     * Get or create Saved Messages conversation (self-chat).
     */
    suspend fun getOrCreateSavedMessages(): Result<String> = withContext(Dispatchers.IO) {
        // Returns the id of an existing Saved Messages row instead of creating a second one.
        try {
            val existing = database.conversationDao().getSavedMessages()
            if (existing != null) {
                Log.i(TAG, "Returning existing Saved Messages: ${existing.id}")
                return@withContext Result.success(existing.id)
            }

            // The key value is discarded; this only stops creation when no identity key exists.
            app.cryptoManager.getPublicKey()
                ?: return@withContext Result.failure(Exception("No identity key"))

            // Uses the no-argument form, unlike the epoch-specific calls in syncAll, which later
            // store the current-epoch address in the row.
            val mailboxAddress = directCrypto.deriveSavedMessagesMailbox()
                ?: return@withContext Result.failure(Exception("Failed to derive saved messages mailbox"))

            // The random suffix makes the id unique, e.g. saved_messages_ followed by a UUID.
            val conversationId = "saved_messages_${UUID.randomUUID()}"

            val conversation = ConversationEntity(
                id = conversationId,
                isGroup = false,
                groupName = "Saved Messages",
                mailboxAddress = mailboxAddress,
                isSavedMessages = true
            )
            database.conversationDao().insert(conversation)

            Log.i(TAG, "Created Saved Messages: $conversationId")
            // The event is emitted after the insert, so collectors can already load the new row.
            messageEvents.emit(MessageEvent.NewConversation(conversationId))

            // Imports blobs already stored at the mailbox. Its failures are only logged, so
            // creation still returns success.
            syncSavedMessages(conversationId, mailboxAddress, "direct")

            Result.success(conversationId)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create Saved Messages: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Stores Saved Messages blobs directly rather than through MessageProcessor, and each blob's
     * errors are caught on their own so one bad blob does not stop the rest.
     */
    private suspend fun syncSavedMessages(
        conversationId: String,
        mailboxAddress: String?,
        sessionId: String
    ) {
        if (mailboxAddress == null) return

        try {
            val blobsResult = relayClient.fetchBlobs(mailboxAddress)
            if (blobsResult.isFailure) {
                Log.w(TAG, "Failed to fetch saved messages: ${blobsResult.exceptionOrNull()?.message}")
                return
            }

            val blobs = blobsResult.getOrNull() ?: emptyList()
            Log.i(TAG, "Fetched ${blobs.size} saved messages from relay")

            blobs.forEach { blob ->
                try {
                    // The key is read again for each blob, and a missing key skips that blob
                    // without a log entry.
                    val myPublicKey = app.cryptoManager.getPublicKey() ?: return@forEach
                    val plain = app.cryptoManager.directDecrypt(myPublicKey, blob.data)
                    if (plain == null) {
                        Log.w(TAG, "Failed to decrypt saved message blob: ${blob.id}")
                        return@forEach
                    }

                    val json = JSONObject(String(plain, Charsets.UTF_8))
                    val messageId = json.optString("id")

                    val existing = database.messageDao().getMessage(messageId)
                    // A message already stored under this id is not inserted again, but its blob
                    // is still deleted from the relay as consumed.
                    if (existing != null) {
                        app.deleteConsumedRelayBlob(mailboxAddress, blob.id)
                        return@forEach
                    }

                    val content = json.optString("content")
                    // org.json optLong returns 0 when the field is missing, so such a message is
                    // stored with timestamp 0.
                    val timestamp = json.optLong("timestamp")

                    val message = MessageEntity(
                        id = messageId,
                        conversationId = conversationId,
                        senderId = null,
                        content = content,
                        status = MessageEntity.STATUS_DELIVERED,
                        timestamp = timestamp
                    )
                    database.messageDao().insert(message)
                    // Deleting only after the insert means an exception during the insert leaves
                    // the blob on the relay for a later sync.
                    app.deleteConsumedRelayBlob(mailboxAddress, blob.id)
                    Log.i(TAG, "Synced saved message: $messageId")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to process saved message blob: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Sync saved messages failed: ${e.message}")
        }
    }
}
