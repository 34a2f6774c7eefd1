/*
 * Tests RelayClient's blob mailbox, media transfer and push registration against a RelayStandIn
 * that setup starts and points the app's stored environment and relay client at. Blobs stored by
 * one client object are fetched and deleted by a second, so the mailbox lives on the relay rather
 * than in either client. Media goes up to an upload slot and comes back only through a download
 * URL granted for the slot's token. The last test seeds a wrong ownership secret and checks that
 * registerFcmToken replaces it with one the relay accepts.
 */
package com.miravo.xentrop.network

import com.miravo.xentrop.awaitEnvironmentLoaded
import com.miravo.xentrop.AppTestRunner
import androidx.test.core.app.ApplicationProvider
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.stubs.relay.RelayStandIn
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RelayClient against the relay stand-in, which the app's stored environment points at. */
@RunWith(AppTestRunner::class)
class RelayClientTest {
    private lateinit var relay: RelayStandIn
    private lateinit var app: XentropApp

    @Before
    fun startRelay() = runBlocking {
        relay = RelayStandIn(0).start()
        app = ApplicationProvider.getApplicationContext()
        app.preferences.setEnvironment(url = relay.url(), name = "Relay stand-in", certPin = null)
        awaitEnvironmentLoaded()
        app.relayClient.switchEnvironment(relay.url(), null)
    }

    @After
    fun stopRelay() = relay.close()

    @Test
    fun blobsStoredThroughOneClientAreFetchedAndDeletedThroughAnother() = runBlocking {
        val sender = RelayClient(app)
        val receiver = RelayClient(app)
        val small = byteArrayOf(1, 2, 3)
        // Not a multiple of the streaming chunk, so the Base64 pieces must join cleanly.
        val file = File.createTempFile("blob", ".bin").apply { writeBytes(Random(1).nextBytes(100_001)) }
        // Collects the fractions storeBlobFromFile reports; only the last must be 1f.
        val progress = mutableListOf<Float>()

        val smallId = sender.storeBlob("mailbox-a", small).getOrThrow()
        val fileId = sender.storeBlobFromFile("mailbox-a", file, null) { progress += it }.getOrThrow()

        val blobs = receiver.fetchBlobs("mailbox-a").getOrThrow()
        // Ids come back in storing order, the small blob first.
        assertEquals(listOf(smallId, fileId), blobs.map { it.id })
        assertArrayEquals(small, blobs[0].data)
        assertArrayEquals(file.readBytes(), blobs[1].data)
        assertEquals(1f, progress.last())
        blobs.forEach { receiver.deleteBlobDirect("mailbox-a", it.id).getOrThrow() }
        // An empty fetch after deleting shows the deletions reached the relay.
        assertTrue(receiver.fetchBlobs("mailbox-a").getOrThrow().isEmpty())
    }

    @Test
    fun mediaComesBackByteForByteOnlyWithItsDownloadToken() = runBlocking {
        val client = RelayClient(app)
        // Random seeded with 2 yields the same bytes on each run.
        val bytes = Random(2).nextBytes(150_000)
        val file = File.createTempFile("media", ".bin").apply { writeBytes(bytes) }

        // The slot carries the uploadUrl, blobId and downloadToken used in the steps below.
        val slot = client.getS3UploadUrl(bytes.size.toLong()).getOrThrow()
        client.uploadFileToS3(slot.uploadUrl, file, null).getOrThrow()
        val downloadUrl = client.getS3DownloadUrl(slot.blobId, slot.downloadToken).getOrThrow()
        assertArrayEquals(bytes, client.downloadFromS3(downloadUrl, null).getOrThrow())

        val refused = client.getS3DownloadUrl(slot.blobId, "not-the-token").exceptionOrNull()
        // If the call had succeeded, exceptionOrNull would be null and the cast itself would fail
        // the test.
        assertEquals(403, (refused as RelayException).statusCode)
    }

    @Test
    fun staleOwnershipSecretIsReplacedAfterTheRelaysRefusal() = runBlocking {
        app.preferences.setRelayId("relay-push")
        // With no secret this registration returns a non-null value; with the accepted secret the
        // final one returns null.
        assertNotNull(RelayClient(app).registerPushToken("relay-push", "android", "old-token", null).getOrThrow())
        // A secret the relay never issued, so the registration inside registerFcmToken is expected
        // to be refused first.
        app.preferences.setPushOwnershipSecret("stale-secret")

        app.registerFcmToken(tokenOverride = "new-token")

        val recovered = app.preferences.getPushOwnershipSecret()
        assertNotNull(recovered)
        assertNotEquals("stale-secret", recovered)
        assertNull(RelayClient(app).registerPushToken("relay-push", "android", "new-token", recovered).getOrThrow())
    }
}
