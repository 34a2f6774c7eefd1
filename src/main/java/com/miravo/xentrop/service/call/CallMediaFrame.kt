/*
 * Builds and parses the byte layouts of call media: a one-byte kind tag in front of audio or video
 * payloads, a v2 plaintext record holding one Opus frame with stream, sequence and frame-index
 * counters, and an encrypted v2 envelope of magic, nonce and ciphertext. No encryption happens
 * here; callers supply the nonce and ciphertext. The object holds no state, so calls need no
 * order. Parse methods return null on malformed input, while build methods throw
 * IllegalArgumentException through require.
 */
package com.miravo.xentrop.service.call

import java.nio.ByteBuffer
import java.nio.ByteOrder

object CallMediaFrame {
    const val AUDIO: Byte = 1
    const val VIDEO: Byte = 2
    private const val CODEC_OPUS: Byte = 1
    const val MEDIA_CRYPTO_LEGACY: Int = 1
    const val MEDIA_CRYPTO_V2: Int = 2
    private val ENCRYPTED_V2_MAGIC = byteArrayOf('X'.code.toByte(), 'A'.code.toByte(), '2'.code.toByte())
    private const val V2_NONCE_BYTES = 12
    // Size of the v2 plaintext header in front of the Opus bytes
    private const val V2_HEADER_BYTES = 30
    /**
     * 3 magic bytes plus 12 nonce bytes is 15, so this minimum requires at least 16 ciphertext
     * bytes after them.
     */
    private const val V2_MIN_WRAPPED_BYTES = 31
    enum class Kind { AUDIO, VIDEO }

    data class Decoded(val kind: Kind, val payload: ByteArray)

    /*
     * Binary v2 plaintext payload:
     *
     * [0]: version = 2
     * [1]: flags
     * [2]: codec  = 1 (Opus)
     * [3]: durationMs (1..255)
     * [4:12]: streamId (non-negative 64-bit, big-endian)
     * [12:20]: seq
     * [20:28]: frameIndex
     * [28:30]: opusLength
     * [30:]: opusFrame bytes
     */

    fun encodeAudio(payload: ByteArray): ByteArray = encode(AUDIO, payload)

    fun encodeVideo(payload: ByteArray): ByteArray = encode(VIDEO, payload)

    /**
     * Empty input yields null. A leading 1 or 2 is taken as a tag and stripped, so [2, a, b]
     * becomes VIDEO with payload [a, b]; the payload is a new copy.
     */
    fun decode(frame: ByteArray): Decoded? {
        if (frame.isEmpty()) return null
        return when (frame[0]) {
            AUDIO -> Decoded(Kind.AUDIO, frame.copyOfRange(1, frame.size))
            VIDEO -> Decoded(Kind.VIDEO, frame.copyOfRange(1, frame.size))
            // Untagged frames are treated as raw audio.
            else -> Decoded(Kind.AUDIO, frame)
        }
    }

    /**
     * Returns a new frame represented as:
     * [0:3]: magic "XA2"
     * [3:15]: 12-byte nonce
     * [15:]: ciphertext
     */
    fun wrapEncryptedV2(nonce: ByteArray, ciphertext: ByteArray): ByteArray {
        // The envelope has no length field, so unwrapEncryptedV2 finds the ciphertext start only
        // through this fixed nonce size.
        require(nonce.size == V2_NONCE_BYTES) { "v2 media nonce must be $V2_NONCE_BYTES bytes" }
        // Example: a 16-byte ciphertext gives 3 + 12 + 16 = 31 bytes, the smallest frame
        // isEncryptedV2 accepts.
        val out = ByteArray(ENCRYPTED_V2_MAGIC.size + nonce.size + ciphertext.size)
        System.arraycopy(ENCRYPTED_V2_MAGIC, 0, out, 0, ENCRYPTED_V2_MAGIC.size)
        System.arraycopy(nonce, 0, out, ENCRYPTED_V2_MAGIC.size, nonce.size)
        System.arraycopy(ciphertext, 0, out, ENCRYPTED_V2_MAGIC.size + nonce.size, ciphertext.size)
        return out
    }

    /**
     * Reverses [wrapEncryptedV2]. Returns null when [frame] is not an encrypted v2 frame.
     */
    fun unwrapEncryptedV2(frame: ByteArray): EncryptedV2? {
        // Once this passes, the frame has at least 31 bytes, so both copy ranges below are in
        // bounds.
        if (!isEncryptedV2(frame)) return null
        val nonceOffset = ENCRYPTED_V2_MAGIC.size
        val ciphertextOffset = nonceOffset + V2_NONCE_BYTES
        return EncryptedV2(
            nonce = frame.copyOfRange(nonceOffset, ciphertextOffset),
            ciphertext = frame.copyOfRange(ciphertextOffset, frame.size),
        )
    }

    /**
     * Minimum-length and magic prefix check for encrypted v2 frames.
     */
    fun isEncryptedV2(frame: ByteArray): Boolean {
        // The length check runs first so the magic loop never reads past a short array.
        if (frame.size < V2_MIN_WRAPPED_BYTES) return false
        for (i in ENCRYPTED_V2_MAGIC.indices) {
            if (frame[i] != ENCRYPTED_V2_MAGIC[i]) return false
        }
        return true
    }

    data class EncryptedV2(val nonce: ByteArray, val ciphertext: ByteArray)

    fun encodeV2Plaintext(
        streamId: Long,
        sequence: Long,
        frameIndex: Long,
        flags: Int,
        durationMs: Int,
        opusPayload: ByteArray,
    ): ByteArray {
        /**
         * These bounds match the checks in decodeV2Plaintext, so any record built here decodes
         * again.
         */
        require(streamId >= 0L) { "streamId must be non-negative" }
        require(sequence >= 0L) { "sequence must be non-negative" }
        require(frameIndex >= 0L) { "frameIndex must be non-negative" }
        require(flags in 0..255) { "flags must fit in one byte" }
        require(durationMs in 1..255) { "durationMs must fit in one byte" }
        require(opusPayload.size <= 0xFFFF) { "opus payload too large" }

        /**
         * The header is 30 bytes, so a 160-byte Opus frame yields a 190-byte array.
         */
        val out = ByteBuffer.allocate(1 + 1 + 1 + 1 + 8 + 8 + 8 + 2 + opusPayload.size)
            .order(ByteOrder.BIG_ENDIAN)
        out.put(2)
        out.put(flags.toByte())
        out.put(CODEC_OPUS)
        out.put(durationMs.toByte())
        out.putLong(streamId)
        out.putLong(sequence)
        out.putLong(frameIndex)
        /**
         * Lengths above 32767 become a negative short with the same two bytes; 65535 is stored as
         * FF FF and read back as 65535 by masking with 0xFFFF.
         */
        out.putShort(opusPayload.size.toShort())
        out.put(opusPayload)
        return out.array()
    }

    fun decodeV2Plaintext(plaintext: ByteArray): MediaV2Plaintext? {
        // Input shorter than the 30-byte header returns null instead of letting the buffer reads
        // underflow.
        if (plaintext.size < 1 + 1 + 1 + 1 + 8 + 8 + 8 + 2) return null
        val input = ByteBuffer.wrap(plaintext).order(ByteOrder.BIG_ENDIAN)
        // Masking with 0xFF reads each byte as 0..255 rather than signed.
        val version = input.get().toInt() and 0xFF
        if (version != 2) return null

        val flags = input.get().toInt() and 0xFF
        val codec = input.get().toInt() and 0xFF
        val durationMs = input.get().toInt() and 0xFF
        if (codec != CODEC_OPUS.toInt()) return null
        // After masking, durationMs is 0..255, so this rejects only 0.
        if (durationMs <= 0) return null

        val streamId = input.getLong()
        val sequence = input.getLong()
        val frameIndex = input.getLong()
        if (streamId < 0L || sequence < 0L || frameIndex < 0L) return null
        val opusLength = input.short.toInt() and 0xFFFF
        val remaining = plaintext.size - (1 + 1 + 1 + 1 + 8 + 8 + 8 + 2)
        // The length must equal the remaining bytes exactly, so truncated input or trailing bytes
        // are rejected; a 190-byte input needs opusLength 160.
        if (opusLength != remaining) return null

        val opus = ByteArray(opusLength)
        input.get(opus)

        return MediaV2Plaintext(
            streamId = streamId,
            sequence = sequence,
            frameIndex = frameIndex,
            flags = flags,
            durationMs = durationMs,
            opusPayload = opus,
        )
    }

    data class MediaV2Plaintext(
        val streamId: Long,
        val sequence: Long,
        val frameIndex: Long,
        val flags: Int,
        val durationMs: Int,
        val opusPayload: ByteArray,
    )

    /**
     * An empty payload gives a 1-byte frame holding only the tag.
     */
    private fun encode(kind: Byte, payload: ByteArray): ByteArray {
        val out = ByteArray(payload.size + 1)
        out[0] = kind
        System.arraycopy(payload, 0, out, 1, payload.size)
        return out
    }
}
