package com.miravo.xentrop.messaging

import com.miravo.xentrop.AppTestRunner
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.service.messaging.NotificationReplyReceiver
import com.miravo.xentrop.stubs.relay.RelayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The message path between two identities through the app's own MessagingService and the relay
 * stand-in: send, receive, receipts, the outbox while the relay is away, and the message
 * notification's reply and mark-read actions.
 */
@RunWith(AppTestRunner::class)
class MessagingPipelineTest {
    private lateinit var relay: RelayStandIn
    private lateinit var devices: TwoDevices

    @Before
    fun setUp() {
        relay = RelayStandIn(0).start()
        devices = TwoDevices(relay).setUp()
    }

    @After
    fun tearDown() {
        relay.close()
    }

    private fun send(text: String): String = with(devices) {
        on(a) { a.messagingService.sendTextMessage(aToB, text).getOrThrow() }
    }

    /** B syncs until the message is in its database. */
    private fun receivedByB(messageId: String): MessageEntity = with(devices) {
        await(b) {
            b.messagingService.syncAll()
            b.database.messageDao().getMessage(messageId)
        }
    }

    @Test
    fun textFromAReachesBDecryptedAndTurnsDeliveredOnBsReceipt() = with(devices) {
        val messageId = send("hello Bob")
        awaitOutboxEmpty(a)

        val received = receivedByB(messageId)
        assertEquals("hello Bob", received.content)
        assertEquals(bToA, received.conversationId)
        assertNotNull(received.senderId)

        // B's delivery receipt goes out through B's outbox and comes back to A.
        awaitOutboxEmpty(b)
        val delivered = await(a) {
            a.messagingService.syncAll()
            a.database.messageDao().getMessage(messageId)?.takeIf { it.status == MessageEntity.STATUS_DELIVERED }
        }
        assertEquals(aToB, delivered.conversationId)
    }

    @Test
    fun messageSentWhileRelayIsDownWaitsInOutboxAndGoesOutWhenItReturns() = with(devices) {
        val port = relay.port()
        relay.close()

        val messageId = send("are you there?")
        on(a) { a.messagingService.outboxManager.drainOutbox() }
        val queued = on(a) { a.database.outboxDao().getById(messageId) }
        assertNotNull("message waits in the outbox", queued)
        assertEquals(MessageEntity.STATUS_QUEUED, on(a) { a.database.messageDao().getMessage(messageId)!!.status })

        this@MessagingPipelineTest.relay = RelayStandIn(port).start()
        // The retry backoff elapses and the outbox drains, as after the network comes back.
        awaitOutboxEmpty(a)
        assertEquals("are you there?", receivedByB(messageId).content)
    }

    @Test
    fun blockedContactCannotBeMessagedAndItsMessagesAreDropped() = with(devices) {
        on(b) { b.database.contactDao().updateBlockStatus(aPublicKey, true) }
        assertTrue(on(b) { b.messagingService.sendTextMessage(bToA, "hi").isFailure })

        val messageId = send("let me in")
        awaitOutboxEmpty(a)
        assertTrue(on(b) { b.messagingService.syncAll().getOrThrow() } > 0)
        assertNull(on(b) { b.database.messageDao().getMessage(messageId) })
        // The dropped blobs are consumed: nothing is left for B on the relay.
        assertEquals(0, on(b) { b.messagingService.syncAll().getOrThrow() })
    }

    @Test
    fun incomingMessageNotificationRepliesAndMarksRead() = with(devices) {
        val messageId = send("ping")
        awaitOutboxEmpty(a)
        receivedByB(messageId)

        val manager = a.getSystemService(NotificationManager::class.java)!!
        val notification = shadowOf(manager).allNotifications.single {
            it.extras.getCharSequence("android.title")?.toString() == "Alice"
        }
        val reply = notification.actions.single { it.remoteInputs?.isNotEmpty() == true }
        val markRead = notification.actions.single { it.remoteInputs.isNullOrEmpty() }

        // Reply from the notification: the text goes to A.
        val fillIn = Intent()
        RemoteInput.addResultsToIntent(
            reply.remoteInputs.map { RemoteInput.Builder(it.resultKey).build() }.toTypedArray(),
            fillIn,
            Bundle().apply { putCharSequence(NotificationReplyReceiver.KEY_REPLY, "pong") }
        )
        on(b) { reply.actionIntent.send(b as Context, 0, fillIn) }
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver sends on its own thread as the running device: B runs until the reply has left.
        await(b) { b.database.messageDao().getMessagesSnapshot(bToA).firstOrNull { it.content == "pong" } }
        awaitOutboxEmpty(b)
        val replied = await(a) {
            a.messagingService.syncAll()
            a.database.messageDao().getMessagesSnapshot(aToB).firstOrNull { it.content == "pong" }
        }
        assertNotNull(replied.senderId)

        // Mark read from the notification: B's conversation has nothing unread any more.
        on(b) { markRead.actionIntent.send() }
        shadowOf(Looper.getMainLooper()).idle()
        await(b) { b.database.messageDao().getUnreadReceivedMessageIds(bToA).isEmpty() }
        assertEquals(0, on(b) { b.database.conversationDao().getConversation(bToA)!!.unreadCount })
        // The notification's history is cleared after the rows, on the receiver's own thread.
        await(b) { b.messageNotificationRenderer.history(bToA).isEmpty() }
        assertTrue(await(b) {
            shadowOf(manager).allNotifications.none { it.extras.getCharSequence("android.title")?.toString() == "Alice" }
        })
    }
}
