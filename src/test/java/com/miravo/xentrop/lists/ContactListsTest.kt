package com.miravo.xentrop.lists

import com.miravo.xentrop.awaitEnvironmentLoaded
import com.miravo.xentrop.AppTestRunner
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.messaging.TwoDevices
import com.miravo.xentrop.stubs.relay.RelayStandIn
import com.miravo.xentrop.ui.MainActivity
import com.miravo.xentrop.ui.navigation.NewChatComposable
import com.miravo.xentrop.ui.navigation.QrScannerComposable
import com.miravo.xentrop.ui.navigation.Screen
import com.miravo.xentrop.ui.screens.conversations.ConversationsScreen
import com.miravo.xentrop.ui.screens.verify.VerifyContactScreen
import com.miravo.xentrop.ui.theme.XentropTheme
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The screens around the chat, on device A (the app Robolectric starts) with device B on the relay
 * stand-in: adding a contact by link, id and scanned QR from New chat, the Conversations tab,
 * the safety number on both sides, and add-contact links from the app's start.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ContactListsTest {
    private lateinit var relay: RelayStandIn
    private lateinit var devices: TwoDevices
    private val probe = ScreenProbe()
    private var shown: ActivityController<out ComponentActivity>? = null
    private lateinit var bKey: ByteArray

    @Before
    fun setUp() {
        relay = RelayStandIn(0).start()
        devices = TwoDevices(relay)
    }

    @After
    fun tearDown() {
        shown?.pause()?.stop()?.destroy()
        probe.close()
        relay.close()
    }

    /** Both devices get an identity on the relay, with no contacts; A is the running app after. */
    private fun identities() = with(devices) {
        on(a) { a.initComplete.await() }
        on(a) { join(a) }
        bKey = on(b) { join(b) }
        on(a) {}
    }

    private suspend fun join(device: XentropApp): ByteArray {
        val publicKey = device.cryptoManager.generateIdentity() ?: error("identity not created")
        device.preferences.setRelayId(UUID.randomUUID().toString())
        awaitEnvironmentLoaded()
        device.relayClient.switchEnvironment(relay.url(), null)
        // The messaging parts take the running device's database when first made: made now, under
        // this device, so the other's background work cannot make them under the wrong one.
        device.messagingService.syncManager
        return publicKey
    }

    private fun show(content: @Composable () -> Unit): ComponentActivity {
        shown?.pause()?.stop()?.destroy()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        shown = controller
        controller.get().setContent { XentropTheme { content() } }
        probe.idle()
        return controller.get()
    }

    /** New chat and the scanner as Navigation joins them; the chat destination shows its id. */
    private fun newChat(): NavHostController {
        lateinit var nav: NavHostController
        show {
            nav = rememberNavController()
            NavHost(nav, startDestination = Screen.NewChat.route) {
                composable(Screen.NewChat.route) { NewChatComposable(nav)(this, it) }
                composable(Screen.QrScanner.route) { QrScannerComposable(nav)(this, it) }
                composable(Screen.Chat.route) { Text("chat ${it.arguments?.getString("conversationId")}") }
            }
        }
        return nav
    }

    /** Waits for the chat destination and returns the conversation it opened. */
    private fun openedChat(nav: NavHostController): String {
        probe.waitUntil("a chat to open") { nav.currentDestination?.route == Screen.Chat.route }
        return nav.currentBackStackEntry!!.arguments!!.getString("conversationId")!!
    }

    /** A's contact with B's key and its conversation id, once both exist. */
    private fun aConversationWithB(): String = with(devices) {
        var id: String? = null
        probe.waitUntil("A to hold B as a contact with its conversation") {
            id = on(a) {
                a.database.contactDao().getContactByPublicKey(bKey)
                    ?.let { a.database.conversationDao().getConversationByContact(it.id)?.id }
            }
            id != null
        }
        id!!
    }

    @Test
    fun contactAddedByLinkAppearsInNewChatAndOpensItsChat() {
        identities()
        val link = devices.on(devices.b) { devices.b.messagingService.getShareableLink()!! }
        devices.on(devices.a) {}
        val nav = newChat()

        probe.click("Add by Link")
        probe.type(0, link)
        probe.type(1, "Bob")
        probe.click("Add")
        val chat = openedChat(nav)
        assertEquals(aConversationWithB(), chat)

        // Back in New chat, Bob is listed and opens the same conversation.
        nav.navigate(Screen.NewChat.route)
        probe.waitUntil("Bob in New chat") { probe.has("ON XENTROP") && probe.has("Bob") }
        probe.click("Bob")
        assertEquals(chat, openedChat(nav))
    }

    @Test
    fun scannedContactQrAddsTheContact() {
        identities()
        val link = devices.on(devices.b) { devices.b.messagingService.getShareableLink()!! }
        devices.on(devices.a) {}
        shadowOf(devices.a).grantPermissions(Manifest.permission.CAMERA)
        val nav = newChat()

        probe.click("Scan QR Code")
        probe.waitUntil("the scanner") { probe.has("Point at a Xentrop code") }
        val scanner = findScanner(shown!!.get().window.decorView)!!
        scan(scanner, link)
        probe.idle()

        val opened = openedChat(nav)
        assertEquals(aConversationWithB(), opened)
    }

    @Test
    fun invalidIdIsRefusedWithAMessageAndAValidIdAdds() {
        identities()
        val nav = newChat()

        probe.click("Add Manually")
        probe.type(0, "not-a-key")
        probe.click("Add")
        probe.waitUntil("the refusal") { probe.has("Invalid public key format. Expected 32 bytes Base64.") }
        assertEquals(Screen.NewChat.route, nav.currentDestination?.route)
        assertTrue(devices.on(devices.a) { devices.a.database.contactDao().getAllContactsList() }.isEmpty())

        probe.click("Add Manually")
        probe.type(0, Base64.encodeToString(bKey, Base64.NO_WRAP))
        probe.click("Add")
        val opened = openedChat(nav)
        assertEquals(aConversationWithB(), opened)
    }

    @Test
    fun conversationsTabListsUnreadCountsAndThePendingOutboxBanner() = with(devices) {
        devices.setUp()
        // One at a time, so A takes them in the order sent and "second" is the last message.
        listOf("first", "second").forEachIndexed { i, text ->
            on(b) { b.messagingService.sendTextMessage(bToA, text).getOrThrow() }
            awaitOutboxEmpty(b)
            await<Boolean>(a) {
                a.messagingService.syncAll()
                a.database.conversationDao().getConversation(aToB)?.unreadCount == i + 1
            }
        }
        on(a) {}
        var opened: String? = null
        show { ConversationsScreen(onConversationClick = { opened = it }, onNewChatClick = {}) }

        probe.waitUntil("Bob's row with 2 unread") { probe.rowTexts("Bob").containsAll(listOf("second", "2")) }
        assertFalse(probe.has("waiting to send", substring = true))

        // With the relay away, A's message waits in the outbox and the banner says so.
        val port = this@ContactListsTest.relay.port()
        this@ContactListsTest.relay.close()
        on(a) {
            a.messagingService.sendTextMessage(aToB, "are you there?")
            a.messagingService.outboxManager.drainOutbox()
        }
        probe.waitUntil("the outbox banner") { probe.has("1 message waiting to send") }
        this@ContactListsTest.relay = RelayStandIn(port).start()
        // Delivery is awaited off the main thread: the screen's collectors need it meanwhile.
        val delivery = thread { awaitOutboxEmpty(a) }
        probe.waitUntil("the banner to go", timeoutMs = 15_000) { !probe.has("waiting to send", substring = true) }
        delivery.join()

        probe.click("Bob")
        assertEquals(aToB, opened)
    }

    @Test
    fun safetyNumberMatchesOnBothIdentitiesAndMarkingVerifiedSticks() = with(devices) {
        devices.setUp()
        val safetyNumber = Regex("""\d{4} \d{4} \d{4}""")
        fun numberShownBy(device: XentropApp, contactKey: ByteArray): String {
            on(device) {}
            show { VerifyContactScreen(contactPublicKey = contactKey.joinToString("") { "%02x".format(it) }, onBack = {}) }
            probe.waitUntil("the safety number") { probe.texts().any(safetyNumber::matches) }
            return probe.texts().first(safetyNumber::matches)
        }

        val onA = numberShownBy(a, bPublicKey)
        assertTrue(probe.has("Not yet verified"))
        probe.click("Mark as Verified")
        probe.waitUntil("verified on A") { probe.has("Remove Verification") }

        assertEquals(onA, numberShownBy(b, aPublicKey))
        assertTrue("B's trust in A is B's own", probe.has("Not yet verified"))

        numberShownBy(a, bPublicKey)
        assertTrue(probe.has("Verified") && probe.has("Remove Verification"))
        assertTrue(on(a) { a.database.contactDao().getContactByPublicKey(bPublicKey)!!.isVerified })
    }

    @Test
    fun addLinksOpenTheAddContactFlowFromTheAppStart() {
        identities()
        devices.on(devices.a) { devices.a.preferences.setOnboardingComplete(true) }
        val id = Base64.encodeToString(bKey, Base64.URL_SAFE or Base64.NO_WRAP)
        val appLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-links.example/add/$id"))
            .setClass(devices.a, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, appLink).setup()
        shown = controller

        probe.waitUntil("B added from the app link", timeoutMs = 30_000) {
            ShadowToast.getTextOfLatestToast() == "Contact added!"
        }
        aConversationWithB()
        // The handler clears the pending link once it has opened the chat (the list leaves the
        // screen); a link sent before then would be cleared with it.
        probe.waitUntil("the chat to open") { !probe.has("Search") }

        // One character is no Base64 (Android's decoder skips characters outside its alphabet, so
        // "!!!" would pass as an empty key and fail later, in the mailbox derivation).
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("xentrop://add/A")))
        probe.waitUntil("the bad id refused") { ShadowToast.getTextOfLatestToast() == "Invalid link format" }
    }
}
