/*
 * Drives MainActivity from a fresh install through onboarding with Compose's test rule,
 * Robolectric shadows for permissions, activity results and logs, and a RelayStandIn that setup
 * points the app's environment and relay client at. start launches the activity and waits for the
 * first screen; waitFor, tap and back are the steps each test chains, every wait polling the
 * semantics tree for up to 20 seconds. Phone sign-in reads its code back from the log, and
 * document pickers are answered by returning a file Uri as the pending result. Tests cover full
 * setup with a backup, a wrong code, a blank name, and restoring another identity's backup.
 */
package com.miravo.xentrop.onboarding

import com.miravo.xentrop.awaitEnvironmentLoaded
import com.miravo.xentrop.AppTestRunner
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.google.firebase.auth.FirebaseAuth
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.service.BackupService
import com.miravo.xentrop.stubs.relay.RelayStandIn
import com.miravo.xentrop.ui.MainActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import uniffi.xentrop.FfiKeyPair
import uniffi.xentrop.publicKeyByteArray

/**
 * Onboarding from the app's start: MainActivity on a fresh install shows the real OnboardingScreen.
 * The relay stand-in runs and the app's environment setting points at it; the phone code is read
 * where the sign-in stand-in delivers it (the log).
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class OnboardingFlowTest {

    /**
     * An empty rule sets no content itself; the activity launched through ActivityScenario
     * supplies the composition it reads.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var app: XentropApp
    private lateinit var relay: RelayStandIn
    /**
     * Null until start runs, so tearDown closes only a launched scenario.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() = runBlocking {
        relay = RelayStandIn(0).start()
        app = ApplicationProvider.getApplicationContext()
        app.preferences.setEnvironment(url = relay.url(), name = "Relay stand-in", certPin = null)
        awaitEnvironmentLoaded()
        app.relayClient.switchEnvironment(relay.url(), null)
    }

    @After
    fun tearDown() {
        scenario?.close()
        relay.close()
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Start Setup")
    }

    /** Waits for [text] to be shown; on timeout the failure names what is shown instead. */
    private fun waitFor(text: String) = try {
        compose.waitUntil(20_000) {
            // Substring match, so text that is part of a longer label also counts as shown.
            compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: ComposeTimeoutException) {
        // printToString with Int.MAX_VALUE prints the whole tree under each root, so the failure
        // lists every node.
        throw AssertionError("\"$text\" not shown; shown: " + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    /**
     * onNodeWithText requires exactly one match; two nodes showing the same text fail the tap.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun back() {
        // Pending recomposition settles first, so the single Back node looked up belongs to the
        // current screen.
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Back").performClick()
    }

    /** Answers the activity's pending document picker with [file]. */
    private fun pick(file: File) = scenario!!.onActivity { activity ->
        val shadow = shadowOf(activity)
        // Each call takes the next pending request from the shadow, so each Save or Choose click
        // needs its own pick.
        val request = shadow.nextStartedActivityForResult
        // A file Uri into the app's files dir, so the test can read or check the same file
        // afterwards.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The code the sign-in stand-in sent to [phone], as it logged it. */
    private fun sentCode(phone: String): String =
        ShadowLog.getLogsForTag(FirebaseAuth.SMS_LOG_TAG).last { it.msg.startsWith("SMS to $phone:") }.msg.takeLast(6)

    private fun signInWithPhone(): String {
        tap("Start Setup")
        waitFor("Your phone number")
        // The phone screen must hold exactly one text field, or onNode fails.
        compose.onNode(hasSetTextAction()).performTextInput("9876543210")
        tap("Send code")
        waitFor("Enter the code")
        // The test expects the typed number to be sent with the +91 prefix.
        return sentCode("+919876543210")
    }

    @Test
    fun freshInstallIsSetUpAndLandsOnConversationsWithTheNewIdentity() {
        assertFalse(runBlocking { app.cryptoManager.hasIdentity() })
        // Granted up front, so permission checks report granted when the permission steps come.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        start()
        // A look at the restore choices, then back to setup, leaves no restore behind.
        tap("Log in")
        waitFor("Restore access")
        tap(".xbk recovery")
        waitFor("Choose .xbk file")
        back()
        waitFor("Restore access")
        back()
        waitFor("Start Setup")
        val code = signInWithPhone()
        compose.onNode(hasSetTextAction()).performTextInput(code)

        waitFor("Your profile")
        // Replacement clears any prefilled text in the first field before "Ada" goes in.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Ada")
        tap("Continue")

        waitFor("User-owned recovery")
        val backup = File(app.filesDir, "ada.xbk")
        // Both fields get the same passphrase.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("correct horse")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("correct horse")
        tap("Save .xbk")
        pick(backup)

        // Back from the notifications step goes to the backup step.
        waitFor("Allow notifications")
        back()
        waitFor("User-owned recovery")
        // Saving again writes ada.xbk once more; the file is checked non-empty at the end.
        tap("Save .xbk")
        pick(backup)
        waitFor("Allow notifications")
        tap("Allow notifications")
        waitFor("Allow microphone and camera")
        tap("Allow microphone and camera")
        waitFor("Continue without")
        tap("Continue without")
        waitFor("You're set")
        tap("Enter Xentrop")

        // The conversations list's empty state, reached with a new identity and no contacts.
        waitFor("No contacts yet")
        runBlocking {
            assertTrue(app.cryptoManager.hasIdentity())
            assertEquals("Ada", app.preferences.userDisplayName.first())
            assertTrue(app.preferences.onboardingComplete.first())
            assertNotNull(app.preferences.getRelayId())
            // On this path microphone and camera were granted and allowed, and keepCallsReady must
            // end true.
            assertTrue(app.preferences.keepCallsReady.first())
        }
        assertTrue(backup.length() > 0)
    }

    @Test
    fun wrongCodeShowsAnErrorAndStays() {
        start()
        val code = signInWithPhone()
        // Adds one and wraps with zero padding, so the result is always six digits and never the
        // real code: 123456 gives 123457, 999999 gives 000000.
        val wrong = "%06d".format((code.toInt() + 1) % 1_000_000)
        compose.onNode(hasSetTextAction()).performTextInput(wrong)

        waitFor("That code is not correct")
        compose.onNodeWithText("Enter the code").assertExists()
        // A refused code creates no identity.
        assertFalse(runBlocking { app.cryptoManager.hasIdentity() })
    }

    @Test
    fun emptyDisplayNameIsNotAccepted() {
        start()
        val code = signInWithPhone()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        waitFor("Your profile")

        // Three spaces: a name of only whitespace must leave Continue disabled.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("   ")
        // The click is tried anyway; after idling the profile screen must still be shown.
        compose.onNodeWithText("Continue").assertIsNotEnabled().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Your profile").assertExists()
    }

    @Test
    fun backupOfAnotherIdentityIsRestoredWithItsConversations() {
        // Another identity with a conversation, saved to a .xbk file, then a fresh install.
        val backup = File(app.filesDir, "grace.xbk")
        val (identity, conversationId) = runBlocking {
            // Runs before the activity starts, as the identity whose backup is later restored.
            app.cryptoManager.generateIdentity()
            app.preferences.setUserDisplayName("Grace")
            val id = app.messagingService.directCrypto
                .addContact("Lin", FfiKeyPair.generate().publicKeyByteArray()).getOrThrow()
            app.database.messageDao().insertAll(
                listOf(MessageEntity(id = "m1", conversationId = id, senderId = null, content = "See you at nine", status = 1))
            )
            // Exported with the same passphrase that is typed on the restore screen.
            BackupService(app).exportBackup("correct horse", backup).getOrThrow()
            // Kept to compare with the restored identity's key.
            val key = app.cryptoManager.getPublicKey()!!
            // Room does not allow clearAllTables on the main thread, hence the IO dispatcher.
            withContext(Dispatchers.IO) { app.database.clearAllTables() }
            app.preferences.dataStore.edit { it.clear() }
            // With tables, preferences and identity cleared, the app starts as a fresh install.
            app.cryptoManager.clearIdentity()
            // Clearing the preferences also removed the stored environment, so it is written again
            // to point at the relay.
            app.preferences.setEnvironment(url = relay.url(), name = "Relay stand-in", certPin = null)
            key to id
        }

        start()
        tap("Log in")
        waitFor("Restore access")
        tap(".xbk recovery")
        waitFor("Choose .xbk file")
        tap("Choose .xbk file")
        pick(backup)
        compose.onNode(hasSetTextAction()).performTextInput("correct horse")
        tap("Check backup")
        waitFor("Ready to restore")
        tap("Restore backup")

        waitFor("Access restored")
        tap("Enter Xentrop")
        waitFor("Allow notifications")
        // Both permission steps are declined here, unlike in the full setup test.
        tap("Not now")
        waitFor("Allow microphone and camera")
        tap("Not now")
        waitFor("Continue without")
        tap("Continue without")
        waitFor("You're set")
        tap("Enter Xentrop")

        // The restored contact's name on the conversations list shows the restore reached the UI.
        waitFor("Lin")
        runBlocking {
            // The identity after restore has the public key saved before the wipe.
            assertArrayEquals(identity, app.cryptoManager.getPublicKey())
            assertEquals(listOf("See you at nine"), app.database.messageDao().getMessagesSnapshot(conversationId).map { it.content })
        }
    }
}
