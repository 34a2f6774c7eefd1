/*
 * Drives the You and Settings screens through their real view models against the app's own
 * database and preferences, checking both what the screens show and what is stored. Screens are
 * composed inside XentropTheme by show, and every step waits with waitFor, which idles the main
 * looper and polls a semantics query, because state arrives after composition. Tests that start
 * from the You tab go through openYouTab, which creates an identity and then navigates; tap is
 * used wherever a text may briefly appear on two screens during a transition. A few tests also
 * read the result back through a fresh view model to show the value was persisted, not just
 * displayed.
 */
package com.miravo.xentrop.settings

import com.miravo.xentrop.AppTestRunner
import android.content.ComponentName
import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.R
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.EnvironmentPayload
import com.miravo.xentrop.service.EnvironmentProvisioningService
import com.miravo.xentrop.ui.media.ChatMediaAppLifecycleBridge
import com.miravo.xentrop.ui.navigation.XentropNavigation
import com.miravo.xentrop.ui.screens.environment.EnvironmentSetupScreen
import com.miravo.xentrop.ui.screens.profile.ProfileViewModel
import com.miravo.xentrop.ui.screens.settings.BlockListScreen
import com.miravo.xentrop.ui.screens.settings.SettingsScreen
import com.miravo.xentrop.ui.screens.settings.SettingsViewModel
import com.miravo.xentrop.ui.screens.settings.StorageUsageScreen
import com.miravo.xentrop.ui.theme.XentropTheme
import com.miravo.xentrop.ui.theme.isXentropInDarkTheme
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uniffi.xentrop.FfiKeyPair
import uniffi.xentrop.publicKeyByteArray

/**
 * The You/Settings screens through their real view models, on the app's own database and preferences;
 * profile, environment and devices reached from the You tab as Navigation joins them.
 */
@RunWith(AppTestRunner::class)
class SettingsScreensTest {

    /**
     * Not a rule by itself: it is wrapped in the chain below so the activity registration runs
     * before it launches its host activity.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The compose rule's host activity is not in the app's manifest; it is registered first. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            // Robolectric's package manager only resolves activities it knows of, so
            // ComponentActivity is added before the compose rule starts it.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private lateinit var app: XentropApp

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent { XentropTheme { content() } }

    /**
     * Unlike onNodeWithText, this does not throw when no node or several nodes match; it only
     * reports whether any node matches, whole text unless substring is set.
     */
    private fun SemanticsNodeInteractionsProvider.has(text: String, substring: Boolean = false) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** The main looper is run between checks: the view models resume their DataStore work there. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** The app's screens as Navigation joins them, with an identity named Ada, on the You tab (the bar's avatar slot shows her initial). */
    private fun openYouTab() {
        runBlocking {
            // The identity and name are stored before the navigation is composed, so the You tab
            // finds them on its first load.
            app.cryptoManager.generateIdentity()
            app.preferences.setUserDisplayName("Ada")
        }
        show { XentropNavigation(isLoggedIn = true, isLoading = false) }
        // Waits for the clickable initial to appear, since onNode would throw if no node or more
        // than one matched.
        waitFor { compose.onAllNodes(hasClickAction() and hasText("A")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasClickAction() and hasText("A")).performClick()
        // The QR panel grows once its link is ready and moves the rows below it: taps wait for it.
        waitFor { compose.has("YOU") && compose.has("Xentrop identity") }
    }

    /** Taps [text] once only one screen shows it (the one before has faded out). */
    private fun tap(text: String) {
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 1 }
        // Scrolls first because the row may sit below the visible part of a scrolling list.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun displayNameAndStatusAreChangedAndKept() {
        openYouTab()
        tap("Profile")
        // The You header disappearing while the name shows means the Profile screen has replaced
        // the tab.
        waitFor { !compose.has("YOU") && compose.has("Ada") }

        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNodeWithText("Display name").performTextReplacement("Ada Lovelace")
        compose.onNodeWithText("Status").performTextReplacement("Counting engines")
        compose.onNodeWithText("Save").performClick()

        // The save is done when the screen leaves edit mode.
        waitFor { !compose.has("Save") && !compose.has("Saving...") }
        // The stored values, read straight from preferences, match what was typed.
        assertEquals("Ada Lovelace", runBlocking { app.preferences.userDisplayName.first() })
        assertEquals("Counting engines", runBlocking { app.preferences.getUserStatusMessage().first() })
        // Back on the You tab, its card shows them.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor { compose.has("YOU") && compose.has("Ada Lovelace") && compose.has("Counting engines") }
        // The Identity QR panel below the card shows the new name as well.
        waitFor { compose.onAllNodesWithText("Ada Lovelace").fetchSemanticsNodes().size == 2 && !compose.has("Ada") }
        // Kept: a new profile view model reads both back.
        val reopened = ProfileViewModel()
        // The name is awaited first; once it has loaded, the status is expected to be loaded too.
        waitFor { reopened.uiState.value.displayName == "Ada Lovelace" }
        assertEquals("Counting engines", reopened.uiState.value.statusMessage)
    }

    @Test
    fun environmentRowOpensItsScreenAndResetBringsBackTheDefault() {
        openYouTab()
        // A non-default environment is stored after the tab is open, so the Environment screen has
        // something to reset.
        runBlocking { app.preferences.setEnvironment(url = "https://relay.elsewhere.example", name = "Elsewhere", certPin = null) }
        tap("Settings")
        tap("Environment")
        // The screen's own text shows and the Settings row's subtitle is gone, so the Environment
        // screen is on top.
        waitFor { compose.has("Join with a link") && !compose.has("Join or manage a private environment") }
        tap("Reset to Xentrop Cloud")
        // The confirmation dialog's button, which does the actual reset.
        compose.onNodeWithText("Reset").performClick()

        // The stored config is checked first, then the screen, so a slow redraw is not mistaken
        // for a failed reset.
        waitFor { runBlocking { app.preferences.getEnvironmentConfig() }.isDefault }
        waitFor { compose.has("Xentrop Cloud") && !compose.has("Reset to Xentrop Cloud") }
        // Back on Settings, its environment row reads the default again.
        compose.onNodeWithContentDescription("Back").performClick()
        // The substring match asserts no text anywhere on Settings still names a private
        // environment.
        waitFor {
            compose.has("Join or manage a private environment") && compose.has("Xentrop Cloud") &&
                !compose.has("Reset to Xentrop Cloud") && !compose.has("Private Environment", substring = true)
        }
    }

    @Test
    fun devicesOpensTransferToANewPhone() {
        openYouTab()
        tap("Settings")
        waitFor { compose.has("Join or manage a private environment") }
        tap("Devices")
        // Waits for the Devices screen's own row before tapping, so the tap does not land during
        // the transition.
        waitFor { compose.has("This device · active") }
        tap("Transfer to new phone")
        waitFor { compose.has("Or paste the transfer code") }
    }

    @Test
    fun keepPlayingInBackgroundIsStoredAndHandedToVoicePlayback() {
        show { SettingsScreen(onBackClick = {}) }
        // The title comes from resources so the test matches whatever the string currently is.
        val title = app.getString(R.string.settings_voice_continue_in_background_title)
        waitFor { compose.has(title) }
        compose.onNodeWithText(title).performScrollTo().performClick()
        // The switch must reach both the stored preference and the media bridge that playback
        // consults.
        waitFor { runBlocking { app.preferences.getVoiceContinueInBackground() } && ChatMediaAppLifecycleBridge.continueChatMediaInBackground() }
        // Kept: the view model of a restarted activity reads it back.
        val reopened = SettingsViewModel()
        waitFor { reopened.uiState.value.voiceContinueInBackground }
    }

    @Test
    fun themeSwitchChangesTheAppTheme() {
        show {
            // The app's root reads the theme the same way (MainActivity).
            val mode by app.preferences.themeMode.collectAsState("dark")
            XentropTheme(darkTheme = mode != "light") {
                Column {
                    // This label reads the dark flag from inside the theme, so it shows which
                    // theme the content actually got.
                    Text(if (isXentropInDarkTheme()) "theme: dark" else "theme: light")
                    SettingsScreen(onBackClick = {})
                }
            }
        }
        waitFor { compose.has("theme: dark") }
        compose.onNodeWithText("Light mode").performScrollTo().performClick()
        waitFor { compose.has("theme: light") }
        // The choice is also stored, not only applied to the running screen.
        assertEquals("light", runBlocking { app.preferences.themeMode.first() })
    }

    @Test
    fun contactIsBlockedAndUnblockedFromTheBlockList() {
        val key = FfiKeyPair.generate().publicKeyByteArray()
        runBlocking {
            app.cryptoManager.generateIdentity()
            app.messagingService.directCrypto.addContact("Grace", key).getOrThrow()
            // The contact is marked blocked directly in the DAO by its public key, so the screen
            // opens with one blocked entry.
            app.database.contactDao().updateBlockStatus(key, true)
        }
        show { BlockListScreen(onBack = {}) }
        waitFor { compose.has("Grace") }

        compose.onNodeWithText("Unblock").performClick()
        waitFor { compose.has("No blocked contacts") }
        // Unblocking clears the stored flag, not just the list row.
        assertFalse(runBlocking { app.database.contactDao().getContactByPublicKey(key)!!.isBlocked })
    }

    @Test
    fun environmentPayloadWithBadSignatureIsRefused() {
        // Kept to prove at the end that nothing about the environment changed.
        val before = runBlocking { app.preferences.getEnvironmentConfig() }
        val now = System.currentTimeMillis()
        // Valid for one hour from now, with an empty signature field; the real signature is made
        // below.
        val unsigned = EnvironmentPayload(1, "https://relay.elsewhere.example", "Elsewhere", null, now, now + 3_600_000, "")
        // Signed correctly, but by a key that is not the app's environment key.
        val otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The bytes signed are those the service itself signs over, so only the key is wrong.
        val sig = Signature.getInstance("Ed25519").run {
            initSign(otherKey.private)
            update(EnvironmentProvisioningService.signedMessage(unsigned))
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        val json = JSONObject().put("version", 1).put("relay", unsigned.relay).put("name", unsigned.name)
            .put("issuedAt", now).put("expiresAt", unsigned.expiresAt).put("sig", sig)
        // URL-safe Base64 without padding or line breaks, the form the code takes in a link.
        val code = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        var applied = false
        show { EnvironmentSetupScreen(onEnvironmentApplied = { applied = true }, onBack = {}, payload = code) }
        waitFor { compose.has("This link is not valid", substring = true) }
        // The screen refuses the link and keeps the join button disabled, so the callback can
        // never fire.
        compose.onNodeWithText("Join environment").assertIsNotEnabled()

        val service = EnvironmentProvisioningService()
        // The service's own parser rejects the same code when given as a full link.
        assertNull(service.parseAndVerify("xentrop://env/$code"))
        // Even applying the payload directly with the foreign signature throws.
        assertTrue(runCatching { runBlocking { service.applyEnvironment(unsigned.copy(sig = sig)) } }.isFailure)
        assertFalse(applied)
        assertEquals(before, runBlocking { app.preferences.getEnvironmentConfig() })
    }

    @Test
    fun storageUsageShowsSizesAndClearingTheMediaCacheFreesThem() {
        // 7 × 1024 × 1024 bytes, which the screen is expected to show as 7.0 MB.
        val thumbnail = File(app.filesDir, "thumbnails/t1.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(7 * 1024 * 1024)) }
        val cached = File(app.cacheDir, "media_cache.bin").apply { writeBytes(ByteArray(4096)) }
        show { StorageUsageScreen(onBack = {}) }
        waitFor { compose.has("7.0 MB") }

        // The button opens a confirmation dialog; the second click confirms it.
        compose.onNodeWithText("Clear Re-downloadable Media").performScrollTo().performClick()
        compose.onNodeWithText("Clear Cache").performClick()
        // Both the thumbnail under filesDir and the file in cacheDir are deleted by this one
        // action.
        waitFor { !thumbnail.exists() && !cached.exists() }
        waitFor { !compose.has("7.0 MB") }
    }
}
