/*
 * Checks the Room database and AppPreferences through their DAOs and setters. Each text send goes
 * through one helper, which writes the message, its outbox row and the conversation's next
 * sequence number in a single DAO call. The tests then read those rows back to follow the outbox
 * through pending, claimed, sent and failed. They also cover unread counts, media paths, search,
 * soft delete, message rows going with their conversation, and preference defaults and linked
 * edits.
 */
package com.miravo.xentrop.data

import com.miravo.xentrop.AppTestRunner
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.data.entity.ConversationEntity
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.entity.OutboxEntity
import com.miravo.xentrop.data.preferences.AppPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Room database and the preferences, built the way XentropApp builds them. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One database from getInstance, used by every DAO call in the test.
     */
    private val database = XentropDatabase.getInstance(app)
    private val preferences = AppPreferences(app)

    private suspend fun queueTextSend(id: String, text: String) {
        // A null senderId makes the message outgoing, which is why such rows never count as unread
        // below.
        val message = MessageEntity(id = id, conversationId = "c1", senderId = null, content = text)
        // The outbox row shares the message's id and holds an inbox blob and mailbox but no shared
        // copy.
        val outbox = OutboxEntity(
            id = id, inboxBlob = byteArrayOf(1, 2), inboxMailbox = "inbox", sharedBlob = null,
            sharedMailbox = null, relayId = "relay-1",
        )
        // The next sequence number is the stored one plus 1, or 1 when none is stored yet. The
        // first send in c1 therefore gets 1, as checked below.
        val seq = (database.conversationDao().getLocalSeqNum("c1") ?: 0L) + 1L
        // The message, the outbox row, the last message text, its timestamp and the sequence
        // number are all passed to one DAO call.
        database.sendTransactionDao().persistTextSend(message, outbox, text, message.timestamp, seq)
    }

    @Test
    fun conversationWithMessageAndPreferenceReadBack() = runBlocking {
        database.conversationDao().insert(ConversationEntity(id = "c1", contactId = "k1"))
        queueTextSend("m1", "hello")

        // first() takes the flow's current emission.
        val messages = database.messageDao().getMessagesForConversation("c1").first()
        assertEquals(listOf("hello"), messages.map { it.content })
        val conversation = database.conversationDao().getAllConversations().first().single()
        assertEquals("hello", conversation.lastMessageText)
        assertEquals(1L, conversation.localSeqNum)

        // The relay URL set here is read back both from the config and from the relayUrl flow.
        preferences.setEnvironment("https://relay.test.example", "Test relay", null)
        assertEquals("https://relay.test.example", preferences.getEnvironmentConfig().relayUrl)
        assertEquals("https://relay.test.example", preferences.relayUrl.first())
    }

    @Test
    fun queuedSendIsDueAtOnceClaimedOnceAndCompletedAsSent() = runBlocking {
        database.conversationDao().insert(ConversationEntity(id = "c1", contactId = "k1"))
        queueTextSend("m1", "one")
        queueTextSend("m2", "two")

        // Both sends are pending at once, with no retry time to wait for.
        assertEquals(setOf("m1", "m2"), database.outboxDao().getPendingMessages().map { it.id }.toSet())
        assertEquals(2, database.outboxDao().observePendingCount().first())
        // The first claim changes one row and a repeat claim changes none, so a send is claimed
        // only once.
        assertEquals(1, database.outboxDao().tryClaimForSend("m1"))
        assertEquals(0, database.outboxDao().tryClaimForSend("m1"))

        // Completing m1 marks its message sent and removes its outbox row.
        database.sendTransactionDao().completeSend("m1")
        assertEquals(MessageEntity.STATUS_SENT, database.messageDao().getMessage("m1")!!.status)
        assertNull(database.outboxDao().getById("m1"))

        // A failed attempt waits for its retry time; a failed queued message stops being queued.
        database.outboxDao().markFailed("m2", "offline", nextRetry = System.currentTimeMillis() + 60_000)
        // m1 is gone and m2's retry is a minute ahead, so nothing is pending.
        assertTrue(database.outboxDao().getPendingMessages().isEmpty())
        // The count is of message rows moved from queued to failed.
        assertEquals(1, database.sendTransactionDao().markMessageFailedFromQueued("m2"))
        assertEquals(MessageEntity.STATUS_FAILED, database.messageDao().getMessage("m2")!!.status)
    }

    @Test
    fun messageRowsServeReadsMediaSearchAndDeletes() = runBlocking {
        val dao = database.messageDao()
        database.conversationDao().insert(ConversationEntity(id = "c1", contactId = "k1"))
        // in has the contact as sender, while out has none.
        dao.insert(MessageEntity(id = "in", conversationId = "c1", senderId = "k1", content = "lunch at noon"))
        dao.insert(MessageEntity(id = "out", conversationId = "c1", senderId = null, content = "sure"))

        // Only received rows count as unread, until they are marked read.
        assertEquals(listOf("in"), dao.getUnreadReceivedMessageIds("c1"))
        assertEquals(1, dao.getReceivedMessageCount("c1"))
        dao.markAllMessagesRead("c1")
        assertTrue(dao.getUnreadReceivedMessageIds("c1").isEmpty())

        // The stored media path is read back from the same row.
        dao.updateMediaLocalPath("in", "/files/a.jpg")
        assertEquals("/files/a.jpg", dao.getMessage("in")!!.mediaLocalPath)
        assertEquals(listOf("in"), dao.searchMessages("c1", "lunch").map { it.id })

        // Soft delete keeps the row but flags it, empties its content and media path, and drops it
        // from search.
        dao.softDeleteMessage("in")
        val deleted = dao.getMessage("in")!!
        assertTrue(deleted.isDeleted)
        assertEquals("", deleted.content)
        assertNull(deleted.mediaLocalPath)
        assertTrue(dao.searchMessages("c1", "lunch").isEmpty())

        // Deleting the conversation leaves no message rows for it.
        database.conversationDao().deleteById("c1")
        assertTrue(dao.getMessagesSnapshot("c1").isEmpty())
    }

    @Test
    fun preferenceDefaultsAndLinkedEdits() = runBlocking {
        // Fresh preferences start on the default environment, with keep calls ready on and the
        // dark theme.
        val environment = preferences.getEnvironmentConfig()
        assertTrue(environment.isDefault)
        assertTrue(preferences.getKeepCallsReady())
        assertEquals("dark", preferences.themeMode.first())

        // Setting any environment here makes the config non-default.
        preferences.setEnvironment("https://private.test.example", "Private", "pin")
        assertFalse(preferences.getEnvironmentConfig().isDefault)

        // Clearing the photo blob id drops its download token with it.
        preferences.setProfilePhotoBlobId("blob")
        preferences.setProfilePhotoDownloadToken("token")
        preferences.setProfilePhotoBlobId(null)
        assertEquals("", preferences.profilePhotoDownloadToken.first())

        // The account origin is stored trimmed and lowercased, so " Phone " reads back as "phone".
        preferences.setAccountOrigin(" Phone ")
        assertEquals("phone", preferences.getAccountOrigin())
    }
}
