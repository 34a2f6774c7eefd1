package com.miravo.xentrop.settings

import com.miravo.xentrop.awaitEnvironmentLoaded
import com.miravo.xentrop.AppTestRunner
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.MessageEntity
import com.miravo.xentrop.data.preferences.clear
import com.miravo.xentrop.service.backup.BackupExportOptions
import com.miravo.xentrop.stubs.relay.RelayStandIn
import com.miravo.xentrop.ui.screens.settings.SettingsViewModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import uniffi.xentrop.FfiKeyPair
import uniffi.xentrop.publicKeyByteArray

/**
 * Backup and restore through the Settings view model: an encrypted .xbk is written into a folder
 * and read back into a wiped install.
 */
@RunWith(AppTestRunner::class)
class BackupRestoreTest {

    private lateinit var app: XentropApp
    private lateinit var relay: RelayStandIn
    private lateinit var conversationId: String
    /**
     * A getter, not a stored value: the path is rebuilt and mkdirs runs on each read, so the
     * folder exists before the first write and pickedDocument and the length check resolve the
     * same file.
     */
    private val folder: File get() = File(app.filesDir, "picked_folder").apply { mkdirs() }

    @Before
    fun setUp() = runBlocking {
        relay = RelayStandIn(0).start()
        app = ApplicationProvider.getApplicationContext()
        // The environment travels in the backup, so the restored install reaches the same relay.
        app.preferences.setEnvironment(relay.url(), "Test relay", null)
        awaitEnvironmentLoaded()
        // Saving the environment in preferences is not enough: the relay client is switched as
        // well, and wipe repeats this after preferences are cleared.
        app.relayClient.switchEnvironment(relay.url(), null)
        app.cryptoManager.generateIdentity()
        app.preferences.setUserDisplayName("Ada")
        // addContact yields the conversation id, kept so the restore can be checked against the
        // same id; getOrThrow fails setup outright if the contact cannot be added.
        conversationId = app.messagingService.directCrypto
            .addContact("Grace", FfiKeyPair.generate().publicKeyByteArray()).getOrThrow()
        // One outgoing message (null sender) and one incoming, so the preview must count 2
        // messages in 1 conversation.
        app.database.messageDao().insertAll(
            listOf(
                MessageEntity(id = "m1", conversationId = conversationId, senderId = null, content = "Hello Grace", status = 1),
                MessageEntity(id = "m2", conversationId = conversationId, senderId = "grace", content = "Hi Ada", status = 1)
            )
        )
    }

    @After
    fun tearDown() {
        relay.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Twenty seconds in all; check throws IllegalStateException "timed out" once the deadline
        // passes with the condition still false.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs whatever was posted to the main looper, then sleeps briefly so work on other
            // threads can progress before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The document the folder picker hands back: a content Uri whose streams are a real file in the folder. */
    private fun pickedDocument(): Uri {
        val file = File(folder, "ada.xbk")
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aada.xbk")
        // Both suppliers open the same file, so the bytes export writes through the Uri are the
        // bytes import reads back; each stream request opens a fresh stream.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    private fun export(password: String): Uri {
        val target = pickedDocument()
        val settings = SettingsViewModel()
        settings.exportBackup(target, password, BackupExportOptions(), storePassword = false)
        // isBackingUp going false only says the export ended; the status text tells success from
        // failure, and it is also the assertion message so a failure shows it.
        waitFor { !settings.uiState.value.isBackingUp }
        assertTrue(settings.uiState.value.backupStatus, settings.uiState.value.backupStatus.startsWith("Backup saved to"))
        return target
    }

    /** What a new install has: no rows, no preferences, no identity. */
    private fun wipe() = runBlocking {
        // Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO.
        withContext(Dispatchers.IO) { app.database.clearAllTables() }
        app.preferences.clear()
        app.cryptoManager.clearIdentity()
        app.relayClient.switchEnvironment(relay.url(), null)
    }

    @Test
    fun backupIsExportedToAFolderAndRestoredIntoAFreshInstall() {
        val backup = export("correct horse")
        // A non-empty file proves the export went through the content Uri into the folder, not
        // somewhere else.
        assertTrue(File(folder, "ada.xbk").length() > 0)
        wipe()

        val settings = SettingsViewModel()
        // Preflight decrypts and reads the backup into a preview without writing anything; the
        // counts match what setUp inserted.
        settings.preflightImport("correct horse", backup)
        waitFor { settings.uiState.value.restorePreview != null }
        val preview = settings.uiState.value.restorePreview!!
        assertEquals(1, preview.conversations)
        assertEquals(2, preview.messages)

        settings.confirmRestore(replace = true)
        // The preview being cleared together with isRestoring false marks the restore as finished.
        waitFor { !settings.uiState.value.isRestoring && settings.uiState.value.restorePreview == null }
        assertTrue(settings.uiState.value.backupStatus, settings.uiState.value.backupStatus.startsWith("Restored"))
        runBlocking {
            // Sorted, so the check does not depend on the order the snapshot returns.
            assertEquals(listOf("Hello Grace", "Hi Ada"), app.database.messageDao().getMessagesSnapshot(conversationId).map { it.content }.sorted())
            // single() also proves exactly one conversation came back, with the original id.
            assertEquals(conversationId, app.database.conversationDao().getAllConversationsSync().single().id)
            assertEquals("Ada", app.preferences.userDisplayName.first())
            assertTrue(app.cryptoManager.hasIdentity())
        }
    }

    @Test
    fun wrongBackupPasswordIsRefused() {
        val backup = export("correct horse")
        wipe()

        val settings = SettingsViewModel()
        settings.preflightImport("battery staple", backup)
        // The status first reads "Checking backup..."; waiting past that text lets the final
        // outcome be read.
        waitFor { !settings.uiState.value.isRestoring && settings.uiState.value.backupStatus != "Checking backup..." }
        assertEquals("Wrong password or corrupted backup", settings.uiState.value.backupStatus)
        assertNull(settings.uiState.value.restorePreview)
        // A refused preflight leaves the wiped database empty.
        runBlocking { assertTrue(app.database.conversationDao().getAllConversationsSync().isEmpty()) }
    }
}
