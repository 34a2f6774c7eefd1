package com.miravo.xentrop.chat

import com.miravo.xentrop.AppTestRunner
import android.Manifest
import android.content.ComponentName
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Base64
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.lists.findScanner
import com.miravo.xentrop.lists.scan
import com.miravo.xentrop.messaging.TwoDevices
import com.miravo.xentrop.service.SafetyNumberService
import com.miravo.xentrop.service.SafetyNumberService.VerifyResult
import com.miravo.xentrop.stubs.relay.RelayStandIn
import com.miravo.xentrop.ui.components.voice.playback.VoicePlaybackEngine
import com.miravo.xentrop.ui.navigation.XentropNavigation
import com.miravo.xentrop.ui.theme.XentropTheme
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * The chat screen of device A (the app Robolectric runs), opened from the Conversations tab, with
 * device B on the other end of the relay stand-in: what is typed and sent reaches B through the relay, what B sends appears live,
 * photos, documents and voice notes go both ways (a received note plays and changes speed), reply,
 * delete and a selection of several messages act on the timeline, and the contact's details lead to
 * the safety number, checked by the contact's profile QR.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [RecordingMediaRecorder::class, SpeedKeepingMediaPlayer::class])
class ChatScreenTest {

    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The compose rule's host activity is not in the app's manifest; it is registered first. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(context.packageManager).addActivityIfNotPresent(
                ComponentName(context, ComponentActivity::class.java)
            )
        }
    }).around(compose)

    private lateinit var relay: RelayStandIn
    private lateinit var devices: TwoDevices
    private val picker = PickerResults()

    @Before
    fun setUp() {
        // Every voice note the player opens lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        relay = RelayStandIn(0).start()
        devices = TwoDevices(relay).setUp()
        shadowOf(devices.a).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The disk has room for a voice note (Robolectric reports 0 free bytes unless told).
        ShadowStatFs.registerStats(devices.a.filesDir, 1_000_000, 1_000_000, 1_000_000)
        // The device is on Wi-Fi, where received media download by themselves.
        val network = devices.a.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        devices.on(devices.a) { }
        // The chat is opened the way a user opens it: from the Conversations tab.
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                XentropTheme { XentropNavigation(isLoggedIn = true, isLoading = false) }
            }
        }
        eventually { compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Bob").performClick()
        eventually { compose.onAllNodesWithContentDescription("Record voice message").fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun tearDown() {
        relay.close()
    }

    @Test
    fun typedTextIsSentIntoTheTimelineAndThroughTheRelay_blankTextIsNot() = with(devices) {
        type("   ")
        // Blank text offers no send button, and the keyboard's send action sends nothing.
        compose.onNodeWithContentDescription("Send").assertDoesNotExist()
        compose.runOnUiThread { composer().onEditorAction(EditorInfo.IME_ACTION_SEND) }
        type("Hello Bob")
        compose.onNodeWithContentDescription("Send").performClick()

        waitForText("Hello Bob")
        eventually { composer().text.isEmpty() }
        assertEquals(listOf("Hello Bob"), messagesOf(a, aToB).map { it.content })

        awaitOutboxEmpty(a)
        val received = await(b) {
            b.messagingService.syncAll()
            messagesOf(b, bToA).firstOrNull { it.content == "Hello Bob" }
        }
        assertNotNull(received.senderId)
    }

    @Test
    fun messageFromBAppearsLive_replyDeleteAndSelectingSeveralActOnIt() = with(devices) {
        val incomingId = on(b) { b.messagingService.sendTextMessage(bToA, "Hi Alice").getOrThrow() }
        awaitOutboxEmpty(b)
        waitForText("Hi Alice", 30_000)

        // Reply: long-press the message, choose Reply, write and send.
        compose.onNodeWithText("Hi Alice").performTouchInput { longClick() }
        compose.onNodeWithText("Reply").performClick()
        compose.onNodeWithContentDescription("Cancel reply").assertExists()
        type("Hi back")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("Hi back")
        val replyId = messagesOf(a, aToB).first { it.content == "Hi back" }.id
        awaitOutboxEmpty(a)
        val reply = await(b) {
            b.messagingService.syncAll()
            messagesOf(b, bToA).firstOrNull { it.content == "Hi back" }
        }
        assertEquals(incomingId, reply.replyToId)

        // Delete for me: the message leaves the timeline.
        compose.onNodeWithText("Hi back").performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete for me").performClick()
        eventually { compose.onAllNodesWithText("Hi back").fetchSemanticsNodes().isEmpty() }
        assertTrue(on(a) { a.database.messageDao().getMessage(replyId)!!.isDeleted })

        // Several at once: long-press one, tap two more, tap one of them again, delete the two left.
        listOf("first pick", "second pick").forEach { text ->
            type(text)
            compose.onNodeWithContentDescription("Send").performClick()
            waitForText(text)
        }
        compose.onNodeWithText("Hi Alice").performTouchInput { longClick() }
        waitForText("1 selected")
        compose.onNodeWithText("first pick").performClick()
        compose.onNodeWithText("second pick").performClick()
        waitForText("3 selected")
        compose.onNodeWithText("first pick").performClick()
        waitForText("2 selected")
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete 2 messages?").assertExists()
        compose.onNodeWithText("Delete for me").performClick()
        eventually { listOf("Hi Alice", "second pick").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } }
        assertTrue(compose.onAllNodesWithText("first pick").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun contactDetailsVerifyOpensBobsSafetyNumber_hisProfileQrMatches() = with(devices) {
        val bProfileLink = on(b) { b.messagingService.getShareableLink()!! }
        on(a) {}
        shadowOf(a).grantPermissions(Manifest.permission.CAMERA)
        // The header opens Bob's details; Verify there opens his safety number.
        val header = hasClickAction() and hasText("Bob")
        eventually { compose.onAllNodes(header).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(header).performClick()
        waitForText("Verify contact")
        compose.onNodeWithText("Verify contact").performClick()
        eventually { listOf("Safety Number", "Bob", "Mark as Verified").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }

        // Scanning Bob's profile QR (his add link, with its query) shows the match.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Scan QR code").performSemanticsAction(SemanticsActions.OnClick)
        eventually { compose.onAllNodesWithText("Point at a Xentrop code").fetchSemanticsNodes().isNotEmpty() }
        scan(findScanner(compose.activity.window.decorView)!!, bProfileLink)
        waitForText("Keys match")
        // The match is stored in the background; once it is, and the scanner with its own Back has gone, back in the chat, the header's badge and the details sheet show Bob as verified.
        eventually { on(a) { a.database.contactDao().getContactByPublicKey(bPublicKey)!!.isVerified } && compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Back").performClick()
        eventually { compose.onAllNodesWithContentDescription("Verified contact").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(header).performClick()
        waitForText("Verified")
        // Another contact's profile QR does not match; a code that is not Xentrop's is not recognized.
        val aProfileLink = on(a) { a.messagingService.getShareableLink()!! }
        assertEquals(VerifyResult.MISMATCH, SafetyNumberService.verifyScannedQr(aProfileLink, bPublicKey))
        assertEquals(VerifyResult.UNRECOGNIZED, SafetyNumberService.verifyScannedQr("https://example.com/menu", bPublicKey))
        // A code that carries the key in standard base64, with '+' and '/', is read too.
        val key = ByteArray(32) { 0xFB.toByte() }
        assertEquals(VerifyResult.MATCH, SafetyNumberService.verifyScannedQr(Base64.encodeToString(key, Base64.NO_WRAP), key))
    }

    @Test
    fun photoAndDocumentAreSent_receivedPhotoDownloadsAndOpensInTheViewer() = with(devices) {
        val photo = jpeg("beach.jpg")
        val report = File(a.cacheDir, "report.pdf").apply { writeText("%PDF-1.4\n% chat test\n%%EOF\n") }

        picker.next(listOf(Uri.fromFile(photo)))
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Photo or video").performClick()
        compose.onNodeWithContentDescription("Send").performClick()
        picker.next(Uri.fromFile(report))
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Document").performClick()
        waitForText("report.pdf")

        eventually(30_000) { messagesOf(a, aToB).count { it.status >= MessageEntity.STATUS_SENT } == 2 }
        val sent = messagesOf(a, aToB)
        assertEquals(setOf(MessageEntity.TYPE_IMAGE, MessageEntity.TYPE_FILE), sent.map { it.contentType }.toSet())
        awaitOutboxEmpty(a)
        await(b) {
            b.messagingService.syncAll()
            messagesOf(b, bToA).takeIf { it.size == 2 }
        }

        // A photo from B is downloaded by A and opens in the full-screen viewer.
        val incoming = on(b) {
            val processed = b.mediaService.processImage(Uri.fromFile(jpeg("sunset.jpg")))
            b.messagingService.sendImageMessageFromFile(
                messageId = UUID.randomUUID().toString(),
                conversationId = bToA,
                localPath = processed.localPath,
                encryptedFilePath = processed.encryptedPath,
                encryptionKey = processed.encryptionKey,
                mimeType = processed.mimeType,
                fileSize = processed.fileSize,
                width = processed.width,
                height = processed.height,
            ).getOrThrow()
        }
        awaitOutboxEmpty(b)
        eventually(30_000) {
            on(a) { a.database.messageDao().getMessage(incoming) }?.mediaLocalPath?.let { File(it).length() > 0 } == true
        }
        eventually(30_000) {
            compose.onAllNodesWithContentDescription("Message $incoming").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Message $incoming").performClick()
        eventually {
            compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun voiceNoteIsRecordedAndSent_receivedNotePlaysAndChangesSpeed() = with(devices) {
        compose.onNodeWithContentDescription("Record voice message").performClick()
        compose.onNodeWithContentDescription("Voice recorder").assertExists()
        Thread.sleep(900)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription("Send voice message").performClick()

        eventually(30_000) {
            messagesOf(a, aToB).any { it.contentType == MessageEntity.TYPE_VOICE && it.status >= MessageEntity.STATUS_SENT }
        }
        val voice = messagesOf(a, aToB).first { it.contentType == MessageEntity.TYPE_VOICE }
        assertTrue((voice.mediaDuration ?: 0L) >= 500L)
        awaitOutboxEmpty(a)
        await(b) {
            b.messagingService.syncAll()
            messagesOf(b, bToA).firstOrNull { it.contentType == MessageEntity.TYPE_VOICE }
        }

        // The timeline shows it as a voice note, in the static bubble until it is played.
        eventually { compose.onAllNodesWithContentDescription("Voice message", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // A note from B is downloaded, plays from its bubble, and its speed chip moves it to 1.5x.
        val note = File(b.cacheDir, "note.m4a").apply { writeBytes(ByteArray(4_096) { (it % 251).toByte() }) }
        val incoming = on(b) {
            val processed = b.mediaService.encryptVoiceForSend(note.path, 60_000)
            b.messagingService.sendVoiceMessageFromFile(
                UUID.randomUUID().toString(), bToA, note.path, processed.localPath, processed.encryptionKey,
                processed.mimeType, processed.fileSize, 60_000,
            ).getOrThrow()
        }
        awaitOutboxEmpty(b)
        eventually(30_000) { compose.onAllNodesWithContentDescription("Voice message, 60s").fetchSemanticsNodes().isNotEmpty() }
        // From here the screen's clock moves only with the test's steps, so the note does not play out at once.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Voice message, 60s").performClick()
        eventually { compose.onAllNodesWithContentDescription("Pause voice message").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Playback speed 1×", substring = true).performClick()
        eventually { compose.onAllNodesWithContentDescription("Playback speed 1.5×", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1.5f, VoicePlaybackEngine.playerFor(incoming)!!.playbackParams.speed)
    }

    private fun messagesOf(device: XentropApp, conversationId: String): List<MessageEntity> =
        devices.on(device) { device.database.messageDao().getRecentMessagesSnapshot(conversationId, 50) }
            .sortedBy { it.timestamp }

    private fun waitForText(text: String, timeoutMs: Long = 15_000) =
        eventually(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Lets the app run as device A until [condition] holds: the main looper (the sync loop, the
     * playback clock, SystemClock) and the screen's own clock (its effects, input event times) move on together.
     */
    private fun eventually(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        devices.on(devices.a) { }
        while (true) {
            compose.waitForIdle()
            levelClocks()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in ${timeoutMs}ms" }
            compose.mainClock.advanceTimeBy(250)
            Thread.sleep(50)
        }
    }

    /** Brings SystemClock, which the app's gestures compare with event times, level with the screen's clock. */
    private fun levelClocks() {
        val behind = SystemClock.uptimeMillis() - compose.mainClock.currentTime
        if (behind > 0) compose.mainClock.advanceTimeBy(behind)
        val ahead = compose.mainClock.currentTime - SystemClock.uptimeMillis()
        if (ahead > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ahead))
    }

    /** The composer's text field is an EditText (it takes keyboard media); text goes in there. */
    private fun composer(): EditText = findEditText(compose.activity.window.decorView)!!

    private fun type(text: String) {
        compose.runOnUiThread { composer().setText(text) }
        compose.waitForIdle()
    }

    private fun findEditText(view: View): EditText? {
        if (view is EditText) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findEditText(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    private fun jpeg(name: String): File = File(devices.a.cacheDir, name).apply {
        outputStream().use { out ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
    }
}

/** Answers the screen's pickers with the next queued result, as the system picker would. */
private class PickerResults : ActivityResultRegistryOwner {
    private val results = ArrayDeque<Any?>()

    fun next(result: Any?) {
        results.addLast(result)
    }

    override val activityResultRegistry: ActivityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(
            requestCode: Int,
            contract: ActivityResultContract<I, O>,
            input: I,
            options: ActivityOptionsCompat?,
        ) {
            dispatchResult(requestCode, results.removeFirstOrNull())
        }
    }
}

/** The recorder writes what it "records" to its output file, as a real one would. */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        outputPath?.let { path -> File(path).writeBytes(ByteArray(4_096) { (it % 251).toByte() }) }
    }
}

/** The player keeps the speed it is given, as a real one does (Robolectric's drops it). */
@Implements(MediaPlayer::class)
class SpeedKeepingMediaPlayer : ShadowMediaPlayer() {
    private var params: PlaybackParams = PlaybackParams().setSpeed(1f)

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params
}
