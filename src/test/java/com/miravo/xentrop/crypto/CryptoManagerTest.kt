/*
 * Runs CryptoManager against the app context. It covers identity creation and persistence across
 * new instances, a refused mismatched restore, direct messages between identities, a mailbox both
 * sides derive per epoch, and sealed inbox messages that name their sender. The identity helper
 * gives each name its own prefs file, so several parties can coexist in one test. Tampering is
 * checked by changing one byte of a copy of the output and expecting null.
 */
package com.miravo.xentrop.crypto

import com.miravo.xentrop.AppTestRunner
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CryptoManager built as the app builds it (`CryptoManager(context)`), over the native core stand-in. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class CryptoManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** A second identity on the same device, kept in its own prefs file. */
    private suspend fun identity(name: String): Pair<CryptoManager, ByteArray> =
        CryptoManager(context, "test_$name").let { it to it.generateIdentity()!! }

    @Test
    fun identityIsCreatedAndSurvivesRestart() = runBlocking {
        // The default prefs file starts empty, so no identity exists until generateIdentity runs.
        val first = CryptoManager(context)
        assertFalse(first.hasIdentity())
        val publicKey = first.generateIdentity()!!
        val signingKey = first.getSigningPublicKey()!!

        // A new instance over the same context reads the stored keys back, which is what a restart
        // amounts to.
        val restarted = CryptoManager(context)
        assertTrue(restarted.hasIdentity())
        assertArrayEquals(publicKey, restarted.getPublicKey())
        assertArrayEquals(signingKey, restarted.getSigningPublicKey())
        assertEquals(32, publicKey.size)

        // A restore whose public key does not belong to its private key fails and stores nothing.
        val (_, otherPublicKey) = identity("other")
        // A private key of ones and a signing key of twos are paired with another identity's
        // public key. runCatching turns a thrown exception into the expected failure.
        assertTrue(runCatching { restarted.restoreIdentity(ByteArray(32) { 1 }, otherPublicKey, ByteArray(32) { 2 }) }.isFailure)
        // A fresh instance still reads the first public key, so the failed restore left storage
        // unchanged.
        assertArrayEquals(publicKey, CryptoManager(context).getPublicKey())
    }

    @Test
    fun directMessageOpensForRecipientOnlyAndRefusesTampering() = runBlocking {
        val (alice, alicePub) = identity("alice")
        val (bob, bobPub) = identity("bob")
        val (carol, _) = identity("carol")
        val text = "meet at noon".toByteArray()

        // Alice seals for Bob's public key, and Bob opens with Alice's.
        val sealed = alice.directEncrypt(bobPub, text)!!
        assertArrayEquals(text, bob.directDecrypt(alicePub, sealed))
        // Carol is not the recipient and gets null rather than an exception.
        assertNull(carol.directDecrypt(alicePub, sealed))
        // Adding 1 to the last byte of a copy must make decryption return null.
        assertNull(bob.directDecrypt(alicePub, sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }))
    }

    @Test
    fun bothSidesDeriveTheSameMailboxPerEpoch() = runBlocking {
        val (alice, alicePub) = identity("alice")
        val (bob, bobPub) = identity("bob")

        // Epoch 7 gives the same 32-character mailbox from either side, while epoch 8 gives a
        // different one.
        val mailbox = alice.deriveDirectMailbox(bobPub, 7)
        assertEquals(mailbox, bob.deriveDirectMailbox(alicePub, 7))
        assertEquals(32, mailbox!!.length)
        assertNotEquals(mailbox, alice.deriveDirectMailbox(bobPub, 8))
    }

    @Test
    fun sealedInboxMessageOpensForRecipientWithSenderKeys() = runBlocking {
        val (alice, alicePub) = identity("alice")
        val (bob, bobPub) = identity("bob")
        val (carol, _) = identity("carol")
        val envelope = "{\"t\":\"call\"}".toByteArray()

        // Only Bob's public key is passed in, yet the opened message still reports Alice's public
        // and signing keys.
        val blob = alice.sealInboxMessage(bobPub, "msg-1", envelope)!!
        val opened = bob.openSealedInboxMessage(blob)
        assertNotNull(opened)
        assertEquals("msg-1", opened!!.messageId)
        assertArrayEquals(envelope, opened.envelope)
        assertArrayEquals(alicePub, opened.senderPublicKey)
        assertArrayEquals(alice.getSigningPublicKey(), opened.senderSigningPublicKey)
        assertNull(carol.openSealedInboxMessage(blob))
        // Adding 1 to byte 40 of a copy must make opening return null.
        assertNull(bob.openSealedInboxMessage(blob.copyOf().also { it[40] = (it[40] + 1).toByte() }))
    }
}
