/*
 * Checks whether an inbox blob is a terminal call signal (hangup, reject or busy) and handles it
 * on the spot. It opens the blob either as a sealed inbox message or as a sender key followed by
 * an encrypted payload, then parses the plaintext as JSON and passes any match to the processor.
 * Success(true) means the signal was processed and the relay blob deletion was requested,
 * success(false) means the blob was not consumed here, and a failure carries any thrown exception.
 */
package com.miravo.xentrop.service.messaging

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class TerminalCallSignalPrePass(
    private val encryptedData: ByteArray,
    private val processor: MessageProcessor,
    private val blobId: String,
    private val mailboxAddress: String
) : suspend (CoroutineScope) -> Result<Boolean> {
    override suspend fun invoke(scope: CoroutineScope): Result<Boolean> {
        return try {
            // Too short to hold a sealed message
            if (encryptedData.size < 96) {
                return Result.success(false)
            }

            // A blob with the sealed-inbox prefix is opened by the crypto layer, and a null result
            // there falls back to the key-plus-payload layout below.
            val sealedMessage = if (encryptedData.startsWithBytes(MessageProcessor.SEALED_INBOX_MAGIC)) {
                processor.directCrypto.openSealedInboxMessage(encryptedData)
            } else {
                null
            }
            val senderEd25519PublicKey: ByteArray
            val decryptedData: ByteArray
            if (sealedMessage != null) {
                senderEd25519PublicKey = sealedMessage.senderPublicKey
                decryptedData = sealedMessage.envelope
            } else {
                // Otherwise: 32-byte sender public key followed by the sealed payload
                senderEd25519PublicKey = encryptedData.copyOfRange(0, 32)
                val sealedBlob = encryptedData.copyOfRange(32, encryptedData.size)
                // A failed decrypt yields success(false), not failure.
                decryptedData = processor.directCrypto.decrypt(senderEd25519PublicKey, sealedBlob) ?: return Result.success(false)
            }

            val json = runCatching {
                JSONObject(String(decryptedData, Charsets.UTF_8))
            }.getOrNull() ?: return Result.success(false)

            // A missing type counts as text, so only an explicit call_signal passes.
            if (json.optString("type", "text") != "call_signal") return Result.success(false)
            val signal = json.optJSONObject("signal") ?: return Result.success(false)
            val signalType = signal.optString("type")
            if (signalType != "call_hangup" &&
                signalType != "call_reject" &&
                signalType != "call_busy"
            ) {
                return Result.success(false)
            }
            // The outer timestamp is copied into the signal only when the signal lacks its own.
            if (!signal.has("timestamp") && json.has("timestamp")) {
                signal.put("timestamp", json.optLong("timestamp"))
            }

            val senderKey = senderEd25519PublicKey
            val contact = processor.getOrCreateContactAndConversation(
                senderKey,
                json,
                blobId,
                "call_signal"
            ).second
            // The blob is deleted only after the processor reports that the signal was handled.
            if (processor.processCallSignal(contact, json)) {
                processor.app.deleteConsumedRelayBlob(mailboxAddress, blobId)
                Result.success(true)
            } else {
                Result.success(false)
            }
        } catch (e: Exception) {
            Log.w("MessageProcessor", "Terminal call pre-pass failed for blob $blobId: ${e.message}")
            Result.failure(e)
        }
    }
}
