package com.miravo.xentrop.messaging

import com.miravo.xentrop.awaitEnvironmentLoaded
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.stubs.relay.RelayStandIn
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Two identities in one Robolectric process. Device A is the application Robolectric starts
 * from the manifest; device B is a second XentropApp object whose files, preferences and
 * database live under their own names (see [DeviceContext]). Each device gets its own identity,
 * points its relay client at the relay stand-in and adds the other as a contact. The app's code
 * reads the running device from XentropApp.instance, so [on] sets it before each step.
 */
internal class TwoDevices(val relay: RelayStandIn) {
    val a: XentropApp = ApplicationProvider.getApplicationContext()
    val b: XentropApp = XentropApp()
    lateinit var aPublicKey: ByteArray
    lateinit var bPublicKey: ByteArray
    /** A's conversation with B, and B's with A. */
    lateinit var aToB: String
    lateinit var bToA: String

    init {
        val context = DeviceContext(a, "device_b").also { it.app = b }
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }
            .invoke(b, context)
    }

    fun setUp(): TwoDevices {
        on(a) { a.initComplete.await() }
        // Both devices post into the one NotificationManager of this process: B's conversation
        // notification ids (and so its action request codes) start apart from A's.
        b.getSharedPreferences("notification_id_registry", Context.MODE_PRIVATE).edit()
            .putInt("next_conversation_id", 500_000).commit()
        aPublicKey = on(a) { join(a) }
        bPublicKey = on(b) { join(b) }
        aToB = on(a) { a.messagingService.addContact(bPublicKey, "Bob").getOrThrow() }
        bToA = on(b) { b.messagingService.addContact(aPublicKey, "Alice").getOrThrow() }
        return this
    }

    private suspend fun join(device: XentropApp): ByteArray {
        val publicKey = device.cryptoManager.generateIdentity() ?: error("identity not created")
        device.preferences.setRelayId(UUID.randomUUID().toString())
        awaitEnvironmentLoaded()
        device.relayClient.switchEnvironment(relay.url(), null)
        return publicKey
    }

    /** Runs [block] as [device]: the app singleton points at it meanwhile. */
    fun <T> on(device: XentropApp, block: suspend () -> T): T {
        val field = XentropApp::class.java.getDeclaredField("instance").apply { isAccessible = true }
        field.set(null, device)
        return runBlocking { block() }
    }

    /** Waits until [device]'s outbox holds nothing pending, draining it meanwhile. */
    fun awaitOutboxEmpty(device: XentropApp) = on(device) {
        withTimeout(20_000) {
            while (device.database.outboxDao().observePendingCount().first() > 0) {
                device.messagingService.outboxManager.drainOutbox()
                delay(100)
            }
        }
    }

    /** Polls [condition] as [device] until it holds. */
    fun <T> await(device: XentropApp, condition: suspend () -> T?): T = on(device) {
        withTimeout(20_000) {
            var value = condition()
            while (value == null || value == false) {
                delay(100)
                value = condition()
            }
            value
        }
    }
}

/**
 * The base context of device B: the same Android context as A, with B's own files, cache,
 * databases and preferences, and B as its application.
 */
internal class DeviceContext(base: Context, private val tag: String) : ContextWrapper(base) {
    lateinit var app: Context

    override fun getApplicationContext(): Context = app
    override fun getFilesDir(): File = File(super.getFilesDir(), tag).apply { mkdirs() }
    override fun getCacheDir(): File = File(super.getCacheDir(), tag).apply { mkdirs() }
    override fun getNoBackupFilesDir(): File = File(super.getNoBackupFilesDir(), tag).apply { mkdirs() }
    override fun getDataDir(): File = File(super.getDataDir(), tag).apply { mkdirs() }
    override fun getDatabasePath(name: String): File = super.getDatabasePath("${tag}_$name")
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("${tag}_$name", mode)
}
