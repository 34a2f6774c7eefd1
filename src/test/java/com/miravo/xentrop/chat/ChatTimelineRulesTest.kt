/*
 * Checks two chat timeline rules. First, a grouped message list loaded into a ChatEngine yields a
 * snapshot whose unread separator sits next to the given first unread message, and whose image
 * batch takes a single slot. Second, ChatRenderSupport counts only peer messages as new while the
 * reader is away from the newest end. All messages come from one helper that fills just the fields
 * these rules read. Image messages also get a real file in the cache directory, so their media
 * paths point to something on disk.
 */
package com.miravo.xentrop.chat

import com.miravo.xentrop.AppTestRunner
import android.os.Looper
import com.miravo.xentrop.ui.screens.chat.ChatRenderSupport
import com.miravo.xentrop.ui.screens.chat.ChatTimelineSlot
import com.miravo.xentrop.ui.screens.chat.ChatViewModel
import com.miravo.xentrop.ui.screens.chat.MessageStatus
import com.miravo.xentrop.ui.screens.chat.MessageType
import com.miravo.xentrop.ui.screens.chat.MessageUiModel
import com.miravo.xentrop.ui.screens.chat.buildGroupedChatListItems
import com.miravo.xentrop.ui.screens.chat.chatTimelineSnapshot
import com.miravo.xentrop.ui.screens.chat.engine.ChatEngine
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the chat timeline rests on: its slots, albums, and when new messages are counted. */
@RunWith(AppTestRunner::class)
class ChatTimelineRulesTest {

    /**
     * Base timestamp. Each message adds its offset in milliseconds to it, so the order follows the
     * at argument.
     */
    private val start = 1_700_000_000_000L

    /**
     * Every message is READ and in conversation c1. Text messages take their content from the id,
     * while image messages get empty content and a written photo file. The batch argument sets
     * mediaBatchId, and the first test gives p1 and p2 the same value and expects them in one
     * slot.
     */
    private fun message(id: String, at: Long, fromMe: Boolean, type: MessageType = MessageType.TEXT, batch: String? = null) =
        MessageUiModel(
            id = id,
            conversationId = "c1",
            content = if (type == MessageType.TEXT) "text $id" else "",
            timestamp = start + at,
            isFromMe = fromMe,
            status = MessageStatus.READ,
            type = type,
            mediaPath = if (type == MessageType.IMAGE) photo(id) else null,
            mediaBatchId = batch,
        )

    /**
     * Writes 16 zero bytes to the file named after the id in the app cache directory, replacing
     * any earlier file of that name, and returns its absolute path.
     */
    private fun photo(id: String): String =
        File(RuntimeEnvironment.getApplication().cacheDir, "$id.jpg").apply { writeBytes(ByteArray(16)) }.absolutePath

    @Test
    fun unreadSeparatorFollowsTheFirstUnreadMessageAndAnAlbumTakesOneSlot() = runBlocking {
        // Listed oldest first by offset: m1 is mine, then batch b's two images and m2 come from
        // the peer.
        val messages = listOf(
            message("m1", 0, fromMe = true),
            message("p1", 1_000, fromMe = false, MessageType.IMAGE, batch = "b"),
            message("p2", 2_000, fromMe = false, MessageType.IMAGE, batch = "b"),
            message("m2", 3_000, fromMe = false),
        )
        val engine = ChatEngine()
        // The engine is filled from the grouped list for c1 before the snapshot reads its state.
        engine.setFromGroupedList(buildGroupedChatListItems(messages), "c1")

        // m2 is given as the first unread message with a count of 1, so the separator lands just
        // older than m2 in the newest-first slots.
        val snapshot = chatTimelineSnapshot(engine.state.value, "m2", 1)

        // Newest first: typing indicator, m2, its unread separator, the album, m1.
        assertEquals(
            listOf("typing_indicator", "m2", "unread_separator", "p1", "m1"),
            snapshot.slots.map { it.key },
        )
        // The separator slot carries the count that was passed in.
        assertEquals(ChatTimelineSlot.UnreadSeparator(1), snapshot.slots[2])
        // Both album images map to one slot index, which is why p2 has no key of its own in the
        // slot list.
        assertEquals(snapshot.messageSlotIndexById["p1"], snapshot.messageSlotIndexById["p2"])
    }

    @Test
    fun onlyPeerMessagesArrivingWhileReadingHistoryCountAsNew() {
        val model = ChatViewModel()
        // The same two refs pass through every call below and carry the baseline between calls.
        // The first call, with only m1, sets the starting point that later growth is measured
        // from.
        val baselineId = Ref.ObjectRef<String?>()
        val baselineTs = Ref.ObjectRef<Long?>()
        val first = listOf(message("m1", 0, fromMe = false))
        // Not following the newest message means the reader is scrolled back in history.
        val reading = ChatViewModel.TimelineScrollState(isFollowingNewest = false)
        ChatRenderSupport.accountIncomingGrowth(model, baselineId, baselineTs, first, reading)

        // Two messages arrive, m2 from me and m3 from the peer, and only m3 is expected to add to
        // the count.
        val grown = first + message("m2", 1_000, fromMe = true) + message("m3", 2_000, fromMe = false)
        ChatRenderSupport.accountIncomingGrowth(model, baselineId, baselineTs, grown, reading)
        assertEquals(1, model.newMessageCount.value)

        // At the newest message nothing is counted, and a drag defers rendering.
        ChatRenderSupport.accountIncomingGrowth(
            model, baselineId, baselineTs, grown + message("m4", 3_000, fromMe = false), ChatViewModel.TimelineScrollState(),
        )
        // The default scroll state follows the newest message, so m4 from the peer leaves the
        // count at 1.
        assertEquals(1, model.newMessageCount.value)
        assertTrue(ChatRenderSupport.shouldDeferRender(ChatViewModel.TimelineScrollState(isUserDragging = true)))
        // Scrolling without a drag does not defer rendering.
        assertFalse(ChatRenderSupport.shouldDeferRender(ChatViewModel.TimelineScrollState(isScrolling = true)))
        // Runs whatever is queued on the main looper so it finishes inside this test.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
