/*
 * Runs a two-way encrypted voice stream. A capture thread reads 20 ms mono 48 kHz PCM frames,
 * cleans them with software filters, encodes them with Opus, seals them with AES-GCM and passes
 * the bytes to onEncryptedFrame. Incoming bytes go through onRemoteAudio, which decrypts them into
 * a jitter buffer; a playback thread drains that buffer through the Opus decoder into an
 * AudioTrack. start must run before anything else: it checks keys, resets counters and filter
 * state, builds the codec and devices, then launches the capture, watchdog and playback threads,
 * which stop interrupts and tears down. The watchdog and reassertAfterForeground share a restart
 * flag with the capture loop, speaker-mode playback loudness feeds a capture-side echo attenuator,
 * and receive jitter moves the encoder between two bitrates.
 */
package com.miravo.xentrop.service.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Process
import android.util.Log

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusBandwidth
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.webrtc.PeerConnectionFactory

/**
 * E2E Opus audio relay engine over WebSocket or UDP.
 *
 * Capture → sw-HPF → sw-NoiseGate → residual echo suppression → sw-AGC → Opus encode → AES-256-GCM → send
 * Receive → AES-256-GCM decrypt → jitter buffer → Opus decode → AudioTrack
 */
class AudioRelayEngine(private val context: Context) {
    companion object {
        private const val TAG = "AudioRelay"
        private const val SAMPLE_RATE = 48000
        private const val CHANNELS = 1
        private const val FRAME_MS = 20
        /**
         * 48000 * 20 / 1000 = 960 samples per frame; both the capture read size and the decode
         * output size use this value.
         */
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000   // 960
        /**
         * 960 samples * 1 channel * 2 bytes per 16-bit sample = 1920 bytes; device buffers are
         * sized to at least twice this.
         */
        private const val FRAME_BYTES_PCM = FRAME_SAMPLES * CHANNELS * 2  // 1920
        /**
         * Size of the scratch buffer the encoder writes into; encode is given this as its output
         * limit.
         */
        private const val OPUS_MAX_PACKET = 1275
        private const val OPUS_BITRATE = 32000
        /**
         * Used when measured receive jitter exceeds BW_HIGH_JITTER_MS, and left again only after
         * BW_STABLE_FRAMES low-jitter frames.
         */
        private const val OPUS_BITRATE_LOW = 24000
        private const val OPUS_COMPLEXITY = 7
        private const val GCM_TAG_BITS = 128
        /**
         * Legacy frames carry the send counter as an 8-byte big-endian prefix, and the same 8
         * bytes fill the tail of the 12-byte GCM nonce.
         */
        private const val COUNTER_BYTES = 8
        private const val MAX_QUEUE_DEPTH = 8

        private const val JITTER_LOW_MS = 15.0
        private const val BW_HIGH_JITTER_MS = 50.0
        private const val BW_LOW_JITTER_MS = 20.0
        /**
         * At 20 ms per frame, 250 frames is about five seconds of low jitter before the bitrate is
         * raised again.
         */
        private const val BW_STABLE_FRAMES = 250
        private const val HPF_ALPHA = 0.9896
        private const val AGC_TARGET_RMS = 5000.0
        private const val AGC_ATTACK = 0.02
        private const val AGC_RELEASE = 0.005
        private const val AGC_SILENCE_RELAX = 0.04
        private const val AGC_MAX_GAIN = 4.0
        private const val AGC_MIN_GAIN = 0.1
        /**
         * Frames whose control RMS is below this and also below three times the noise floor are
         * treated as silence by the AGC.
         */
        private const val AGC_CONTROL_RMS_FLOOR = 180.0
        private const val NOISE_GATE_FLOOR_ALPHA = 0.001
        private const val NOISE_GATE_RELEASE_MS = 50.0
        private const val NOISE_GATE_ATTACK_MS = 2.0
        private const val NOISE_GATE_OPEN_THRESH = 3.0
        /**
         * The gate never scales a frame by less than this, so background sound is only softened,
         * never muted.
         */
        private const val NOISE_GATE_MIN_GAIN = 0.7
        private const val ECHO_SUPPRESS_ALPHA = 0.15
        private const val ECHO_SUPPRESS_RATIO = 0.3
        private const val CAPTURE_WATCHDOG_INTERVAL_MS = 1000L
        private const val CAPTURE_STALL_MS = 3000L

        /**
         * Process-wide flag guarded by initLock; it is set only after a successful initialize, so
         * a failed attempt is retried on the next call.
         */
        private var webrtcInitialized = false
        private val initLock = Any()
        /**
         * Bound as additional authenticated data to every v2 frame, so a v2 ciphertext
         * authenticates only under this exact label.
         */
        private val V2_AUDIO_AAD = "xentrop-call-audio-v2".toByteArray(Charsets.UTF_8)

        /**
         * Called from start; it takes the lock, so concurrent callers initialize the native
         * library at most once, and failures are logged without stopping the call.
         */
        fun ensureWebRtcInitialized(ctx: Context) {
            synchronized(initLock) {
                if (webrtcInitialized) return
                try {
                    val options = PeerConnectionFactory.InitializationOptions.builder(
                        ctx.applicationContext
                    ).setEnableInternalTracer(false).createInitializationOptions()
                    PeerConnectionFactory.initialize(options)
                    webrtcInitialized = true
                    Log.w(TAG, "WebRTC native library initialized")
                } catch (e: Exception) {
                    Log.e(TAG, "WebRTC init failed (non-fatal): ${e.message}")
                }
            }
        }

        /**
         * Requires the platform to report AEC as available. When it is available, the listed
         * manufacturer and model-prefix checks and the final return all yield true.
         */
        private fun shouldUseHardwareAec(): Boolean {
            if (!AcousticEchoCanceler.isAvailable()) return false
            val brand = Build.MANUFACTURER.uppercase(Locale.ROOT)
            val model = Build.MODEL.uppercase(Locale.ROOT)
            if (brand == "GOOGLE") return true
            if (brand == "SAMSUNG" && (model.startsWith("SM-S") || model.startsWith("SM-N") || model.startsWith("SM-G"))) return true
            if (brand == "ONEPLUS") return true
            return AcousticEchoCanceler.isAvailable()
        }

        private fun shouldUseHardwareNs() = NoiseSuppressor.isAvailable()
        private fun shouldUseAgc() = AutomaticGainControl.isAvailable()
    }

    /**
     * Both keys are 32-byte AES-256 keys set in start and cleared in stop; the send key seals
     * outgoing frames and the receive key opens incoming ones.
     */
    private var sendKey: SecretKeySpec? = null
    private var receiveKey: SecretKeySpec? = null
    private val running = AtomicBoolean(false)
    /**
     * Shared by the v2 and legacy encoders. It is reset to 0 in start and pre-incremented, so the
     * first frame sent carries counter 1.
     */
    private val sendCounter = AtomicLong(0)
    /**
     * Drawn at random per start with the sign bit masked off, so it is never negative; it is
     * written into every v2 frame.
     */
    private var streamId: Long = 0
    private val framesSent = AtomicLong(0)
    private val framesReceived = AtomicLong(0)
    private val framesAccepted = AtomicLong(0)
    private val framesPlayed = AtomicLong(0)
    private val framesConcealed = AtomicLong(0)
    private val decryptErrors = AtomicLong(0)
    private val wsFramesReceived = AtomicLong(0)
    private val udpFramesReceived = AtomicLong(0)
    /**
     * At most 8 frames (160 ms) are queued. onRemoteAudio offers frames and the playback thread
     * polls them.
     */
    private val jitterBuffer = AudioJitterBuffer(FRAME_MS, maxDepthFrames = MAX_QUEUE_DEPTH)
    /**
     * Clamped to 1 or 2 in start. Version 2 makes outgoing frames v2 and makes decryptFrame reject
     * legacy input.
     */
    @Volatile private var mediaCryptoVersion: Int = 1
    private val secureRandom = SecureRandom()

    /**
     * Receives each sealed frame on the capture thread; the transport is up to the caller.
     */
    var onEncryptedFrame: ((ByteArray) -> Unit)? = null

    @Volatile
    private var lastArrivalNs = 0L
    @Volatile
    private var jitterMs = 0.0
    /**
     * Copied from the jitter buffer after each accepted frame, for logging only.
     */
    @Volatile
    private var targetDepth = 2
    /**
     * Records the transport of the most recent incoming frame, whether or not it decrypted.
     */
    @Volatile
    private var receivePath: MediaPath = MediaPath.WS

    @Volatile
    private var isMuted = false
    @Volatile
    private var currentBitrate = OPUS_BITRATE
    /**
     * Counts frames with jitter under BW_LOW_JITTER_MS since jitter last exceeded
     * BW_HIGH_JITTER_MS; frames between the two thresholds neither add to it nor reset it.
     */
    private var lowJitterFrames = 0
    /**
     * Rises by 1 per low-jitter frame up to 251 and falls by 5 otherwise; it appears only in the
     * TX log line.
     */
    private var jitterConfidence = 0
    private var mediaStartedAtMs = 0L

    @Volatile
    private var isSpeakerMode = false
    @Volatile
    private var playbackRmsEma = 0.0

    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var captureThread: Thread? = null
    private var captureWatchdogThread: Thread? = null
    private var playbackThread: Thread? = null
    private var opusEncoder: OpusEncoder? = null
    private var opusDecoder: OpusDecoder? = null

    /**
     * Filter, gate and AGC state belongs to the capture thread and carries over from frame to
     * frame; start resets it.
     */
    private var hpfPrevIn = 0.0
    private var hpfPrevOut = 0.0
    private var agcGain = 1.0
    private var agcRmsEma = 0.0
    /**
     * Starting guess for the ambient noise RMS; applySoftwareNoiseGate adapts it for every
     * captured frame.
     */
    private var noiseFloorRms = 200.0
    private var gateGain = 1.0
    /**
     * Set by requestCaptureRestart and consumed by the capture loop, which then rebuilds the
     * recorder on its own thread.
     */
    private val captureRestartRequested = AtomicBoolean(false)
    private val captureRestartLock = Object()
    /**
     * Both timestamps are stamped by the capture thread and read by the watchdog. A gap of more
     * than CAPTURE_STALL_MS in either one triggers a restart.
     */
    private val lastCaptureReadAtMs = AtomicLong(0)
    private val lastCaptureTxAtMs = AtomicLong(0)

    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    /**
     * running is set first, so a second start while active returns at once; any failure below
     * clears it again and leaves the engine idle.
     */
    fun start(sendKeyBytes: ByteArray, receiveKeyBytes: ByteArray, mediaCryptoVersion: Int = 1) {
        if (running.getAndSet(true)) return
        ensureWebRtcInitialized(context)
        // AES-256 needs exactly 32-byte keys; any other length aborts before codec or device
        // setup.
        if (sendKeyBytes.size != 32 || receiveKeyBytes.size != 32) {
            Log.e(TAG, "Invalid audio key length send=${sendKeyBytes.size} receive=${receiveKeyBytes.size}")
            running.set(false)
            return
        }
        sendKey = SecretKeySpec(sendKeyBytes, "AES")
        receiveKey = SecretKeySpec(receiveKeyBytes, "AES")
        this.mediaCryptoVersion = mediaCryptoVersion.coerceIn(1, 2)
        sendCounter.set(0)
        legacyReceiveSequence.set(0)
        framesSent.set(0); framesReceived.set(0); framesAccepted.set(0)
        framesPlayed.set(0); framesConcealed.set(0); decryptErrors.set(0)
        wsFramesReceived.set(0); udpFramesReceived.set(0)
        duplicateFrames.set(0); staleFrames.set(0); fecRecoveries.set(0); plcFrames.set(0)
        mediaStartedAtMs = System.currentTimeMillis()

        lastCaptureReadAtMs.set(mediaStartedAtMs)
        lastCaptureTxAtMs.set(mediaStartedAtMs)
        captureRestartRequested.set(false)

        // The mask clears the sign bit, so stream ids are in 0..Long.MAX_VALUE; legacy frames use
        // stream 0.
        streamId = secureRandom.nextLong() and Long.MAX_VALUE
        lastArrivalNs = 0L; jitterMs = 0.0; targetDepth = 2; receivePath = MediaPath.WS
        hpfPrevIn = 0.0; hpfPrevOut = 0.0
        agcGain = 1.0; agcRmsEma = 0.0; noiseFloorRms = 200.0; gateGain = 1.0
        jitterBuffer.clear()

        currentBitrate = OPUS_BITRATE; lowJitterFrames = 0; jitterConfidence = 0
        playbackRmsEma = 0.0; isSpeakerMode = false

        try {
            // VOIP mode with voice signal, wideband cap, in-band FEC and a 5% loss hint make each
            // packet carry redundancy that the receiver's RecoverWithFec path can decode.
            opusEncoder = OpusEncoder(SAMPLE_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP).apply {
                bitrate = OPUS_BITRATE
                complexity = OPUS_COMPLEXITY
                signalType = OpusSignal.OPUS_SIGNAL_VOICE
                maxBandwidth = OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND
                setUseInbandFEC(true)
                setPacketLossPercent(5)
            }
            opusDecoder = OpusDecoder(SAMPLE_RATE, CHANNELS)
        } catch (e: Exception) {
            Log.e(TAG, "Opus init failed: ${e.message}")
            running.set(false)
            return
        }
        // Devices are created only after the codec exists. The three threads start in this order,
        // and each one checks running in its loop.
        if (!initAudioDevices()) { running.set(false); return }
        startCaptureThread()
        startCaptureWatchdogThread()
        startPlaybackThread()
        Log.w(TAG, "Started (48000Hz opus@${OPUS_BITRATE}bps crypto=v${mediaCryptoVersion} sw-AGC sw-NS)")
    }

    /**
     * Unmuting restamps both capture timestamps; otherwise the watchdog would see a transmit age
     * as long as the mute and restart the recorder at once.
     */
    fun setMuted(muted: Boolean) {
        isMuted = muted
        if (!muted) {
            val now = System.currentTimeMillis()
            lastCaptureReadAtMs.set(now)
            lastCaptureTxAtMs.set(now)
        }
    }

    /**
     * Puts the audio mode back to communication, resumes playback and asks the capture loop to
     * rebuild the recorder; it does nothing when stopped.
     */
    fun reassertAfterForeground(reason: String) {
        if (!running.get()) return
        Log.w(TAG, "Reasserting audio after foreground ($reason)")
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
        } catch (_: Exception) {}
        try {
            audioTrack?.play()
        } catch (e: Exception) {
            Log.w(TAG, "AudioTrack play reassert failed: ${e.message}")
        }
        // Ignored while muted or when a restart is already pending.
        requestCaptureRestart(reason)
    }

    fun stop() {
        // Only the call that flips running from true to false does the teardown. Threads are
        // interrupted, then each is joined for up to 500 ms before the devices they use are
        // released.
        if (!running.getAndSet(false)) return
        captureThread?.interrupt()
        captureWatchdogThread?.interrupt()
        playbackThread?.interrupt()
        try { captureThread?.join(500) } catch (_: Exception) {}
        try { captureWatchdogThread?.join(500) } catch (_: Exception) {}
        try { playbackThread?.join(500) } catch (_: Exception) {}
        captureThread = null; captureWatchdogThread = null; playbackThread = null
        captureRestartRequested.set(false)

        // Effects are attached to the recorder's session, so they are released before the recorder
        // itself.
        releaseAudioEffects()
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
        try { audioTrack?.stop() } catch (_: Exception) {}
        try { audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null
        opusEncoder = null; opusDecoder = null
        jitterBuffer.clear(); sendKey = null; receiveKey = null
        Log.w(TAG, "Stopped (sent=${framesSent.get()} recv=${framesReceived.get()} " +
            "accepted=${framesAccepted.get()} played=${framesPlayed.get()} " +
            "concealed=${framesConcealed.get()} decErr=${decryptErrors.get()} " +
            "dup=${duplicateFrames.get()} stale=${staleFrames.get()} fec=${fecRecoveries.get()} plc=${plcFrames.get()} " +
            "wsRx=${wsFramesReceived.get()} udpRx=${udpFramesReceived.get()} path=${receivePath})")
    }

    /**
     * Returns true only when the frame decrypted and the jitter buffer accepted it. Decrypt
     * failures, duplicates and stale frames return false and bump their counters.
     */
    fun onRemoteAudio(encrypted: ByteArray, path: MediaPath = MediaPath.WS): Boolean {
        if (!running.get()) return false
        receivePath = path
        if (path == MediaPath.UDP) udpFramesReceived.incrementAndGet() else wsFramesReceived.incrementAndGet()
        val received = framesReceived.incrementAndGet()
        val arrivalNs = System.nanoTime()

        // Decrypt failures are logged on the first one and then every hundredth, so a steady
        // stream of bad frames does not flood the log.
        val frame = decryptFrame(encrypted) ?: run {
            val errors = decryptErrors.incrementAndGet()
            if (errors == 1L || errors % 100 == 0L) Log.e(TAG, "Decrypt fail #$errors")
            return false
        }

        val offer = jitterBuffer.offer(frame, arrivalNs)
        if (!offer.accepted) {
            if (offer.duplicate) duplicateFrames.incrementAndGet()
            if (offer.stale) staleFrames.incrementAndGet()
            return false
        }

        val accepted = framesAccepted.incrementAndGet()
        jitterMs = jitterBuffer.currentJitterMs()
        targetDepth = jitterBuffer.targetDepth()
        // Confidence grows by 1 per frame under 15 ms jitter (capped at 251) and drops by 5
        // otherwise, so one jittery frame undoes five good ones.
        if (jitterMs < JITTER_LOW_MS) jitterConfidence = minOf(jitterConfidence + 1, 251)
        else jitterConfidence = maxOf(jitterConfidence - 5, 0)
        // Example: jitter 60 ms lowers the bitrate to 24000 at once. The 32000 rate returns only
        // after 250 frames under 20 ms with no frame above 50 ms in between.
        if (jitterMs > BW_HIGH_JITTER_MS) {
            lowJitterFrames = 0
            if (currentBitrate != OPUS_BITRATE_LOW) {
                currentBitrate = OPUS_BITRATE_LOW
                try { opusEncoder?.bitrate = OPUS_BITRATE_LOW } catch (_: Exception) {}
                Log.w(TAG, String.format("BW adapt: jitter=%.1fms -> bitrate=%d", jitterMs, currentBitrate))
            }
        } else if (jitterMs < BW_LOW_JITTER_MS && ++lowJitterFrames >= BW_STABLE_FRAMES && currentBitrate != OPUS_BITRATE) {
            currentBitrate = OPUS_BITRATE
            try { opusEncoder?.bitrate = OPUS_BITRATE } catch (_: Exception) {}
            Log.w(TAG, String.format("BW adapt: jitter=%.1fms -> bitrate=%d", jitterMs, currentBitrate))
        }
        lastArrivalNs = arrivalNs

        if (received == 1L || received % 500 == 0L) {
            // Accepted frames divided by elapsed seconds since start; elapsed time is floored at 1
            // ms so the division never hits zero. Near 50 means one frame per 20 ms.
            val playedRate = accepted / ((System.currentTimeMillis() - mediaStartedAtMs).coerceAtLeast(1L) / 1000.0)
            Log.w(TAG, String.format(
                "RX #%d accepted=%d q=%d target=%d jitter=%.1fms rxFps=%.1f path=%s",
                received,
                accepted,
                jitterBuffer.size(),
                targetDepth,
                jitterMs,
                playedRate,
                path
            ))
        }
        return true
    }

    /**
     * Needs RECORD_AUDIO. Each buffer is at least two PCM frames (3840 bytes), and the track takes
     * the recorder's session id so session-bound effects cover both directions.
     */
    private fun initAudioDevices(): Boolean {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "RECORD_AUDIO permission not granted"); return false
        }
        val minREC = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minREC.coerceAtLeast(FRAME_BYTES_PCM * 2))
        // On failure the half-built recorder is released and null is left behind, so stop and
        // restart never touch a broken instance.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) { Log.e(TAG, "AudioRecord init failed"); audioRecord?.release(); audioRecord = null; return false }
        val sessionId = audioRecord!!.audioSessionId
        val minTrack = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        audioTrack = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(minTrack.coerceAtLeast(FRAME_BYTES_PCM * 2)).setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).setSessionId(sessionId).build()
        if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) { Log.e(TAG, "AudioTrack init failed"); audioTrack?.release(); audioTrack = null; return false }
        Log.w(TAG, "Audio devices ready: session=${sessionId} device=${Build.MANUFACTURER}/${Build.MODEL}")
        return true
    }

    /**
     * Each effect is created and enabled on its own; a failure is logged and the others still run,
     * leaving the software stages as the fallback.
     */
    private fun attachAudioEffects(sessionId: Int) {
        if (shouldUseHardwareAec()) { try { aec = AcousticEchoCanceler.create(sessionId)?.also { it.enabled = true }; Log.w(TAG, "HAL-AEC: enabled=${aec?.enabled}") } catch (e: Exception) { Log.e(TAG, "AEC create failed: ${e.message}") } }
        if (shouldUseHardwareNs()) { try { ns = NoiseSuppressor.create(sessionId)?.also { it.enabled = true }; Log.w(TAG, "HAL-NS: enabled=${ns?.enabled}") } catch (e: Exception) { Log.e(TAG, "NS create failed: ${e.message}") } }
        if (shouldUseAgc()) { try { agc = AutomaticGainControl.create(sessionId)?.also { it.enabled = true }; Log.w(TAG, "HAL-AGC: enabled=${agc?.enabled}") } catch (e: Exception) { Log.e(TAG, "AGC create failed: ${e.message}") } }
    }

    private fun releaseAudioEffects() {
        try { aec?.release() } catch (_: Exception) {}
        try { ns?.release() } catch (_: Exception) {}
        try { agc?.release() } catch (_: Exception) {}
        aec = null; ns = null; agc = null
    }

    /**
     * First-order DC blocker: y = a * (prevOut + x - prevIn). A constant input makes x - prevIn
     * zero, so the output decays by 0.9896 per sample toward 0.
     */
    private fun applyHighPassFilter(pcm: ShortArray, count: Int) {
        for (i in 0 until count) {
            val x = pcm[i].toDouble()
            val y = HPF_ALPHA * (hpfPrevOut + x - hpfPrevIn)
            hpfPrevIn = x; hpfPrevOut = y
            pcm[i] = y.toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    /**
     * The control level is the pre-gate RMS. Example: smoothed RMS 1000 gives a desired gain of
     * 5.0, clamped to 4.0, and the gain moves 0.5% of the gap per frame upward; a louder input
     * (desired below current) moves 2% per frame. The return value is the post-gain RMS.
     */
    private fun applySoftwareAgc(pcm: ShortArray, count: Int, controlRms: Double): Double {
        if (controlRms >= AGC_CONTROL_RMS_FLOOR || controlRms >= noiseFloorRms * 3.0) {
            // The first voiced frame seeds the average directly instead of averaging up from zero.
            agcRmsEma = if (agcRmsEma < 1.0) controlRms else agcRmsEma * 0.9 + controlRms * 0.1
            val desired = (AGC_TARGET_RMS / agcRmsEma).coerceIn(AGC_MIN_GAIN, AGC_MAX_GAIN)
            val alpha = if (desired < agcGain) AGC_ATTACK else AGC_RELEASE
            agcGain += alpha * (desired - agcGain)
        } else {
            // Silence: relax the gain toward unity without touching the samples
            agcRmsEma *= 0.92
            // Example: gain 3.0 in silence becomes 3.0 + 0.04 * (1 - 3.0) = 2.92 for the next
            // frame.
            agcGain += AGC_SILENCE_RELAX * (1.0 - agcGain)
            return rms(pcm, count)
        }
        for (i in 0 until count) {
            pcm[i] = softClip(pcm[i] * agcGain).toShort()
        }
        return rms(pcm, count)
    }

    /**
     * The knee is 0.9 * 32767 and the overhang 0.1 * 32767. Beyond the knee, tanh bends samples
     * smoothly toward ±32767 instead of wrapping when converted to Short.
     */
    private fun softClip(sample: Double): Int {
        val knee = 29490.3
        val over = 3276.7000000000003
        return if (sample > knee) (knee + over * kotlin.math.tanh((sample - knee) / over)).toInt()
        else if (sample < -knee) (-(knee + over * kotlin.math.tanh((-sample - knee) / over))).toInt()
        else sample.toInt()
    }

    /**
     * The floor falls fast (5% per frame) toward quieter input and rises slowly (0.1% per frame)
     * toward louder input. Example: floor 200 and RMS 400 give ratio 2, t = 0.5 and target gain
     * 0.7 + 0.3 * 0.5 = 0.85.
     */
    private fun applySoftwareNoiseGate(pcm: ShortArray, count: Int, rawRms: Double): Double {
        noiseFloorRms = if (rawRms < noiseFloorRms) noiseFloorRms * 0.95 + rawRms * 0.05
                        else noiseFloorRms * 0.999 + rawRms * NOISE_GATE_FLOOR_ALPHA
        val ratio = if (noiseFloorRms > 1.0) rawRms / noiseFloorRms else 10.0
        val targetGain = if (ratio > NOISE_GATE_OPEN_THRESH) 1.0 else {
            val t = ((ratio - 1.0) / (NOISE_GATE_OPEN_THRESH - 1.0)).coerceIn(0.0, 1.0)
            NOISE_GATE_MIN_GAIN + (1.0 - NOISE_GATE_MIN_GAIN) * t
        }
        // With 960-sample frames, attack alpha is 1 / (96 / 960) = 10 and release alpha 1 / (2400
        // / 960) = 0.4. An opening step therefore lands past the target and the clamp below stops
        // it at 1.0 within one frame.
        val attackAlpha = 1.0 / (NOISE_GATE_ATTACK_MS * SAMPLE_RATE / 1000.0 / count)
        val releaseAlpha = 1.0 / (NOISE_GATE_RELEASE_MS * SAMPLE_RATE / 1000.0 / count)
        val alpha = if (targetGain > gateGain) attackAlpha else releaseAlpha
        gateGain += alpha * (targetGain - gateGain)
        gateGain = gateGain.coerceIn(NOISE_GATE_MIN_GAIN, 1.0)
        // Samples are scaled only when the gain is visibly below unity, so an open gate passes
        // audio unchanged.
        if (gateGain < 0.99) for (i in 0 until count) pcm[i] = (pcm[i] * gateGain).toInt().toShort()
        return gateGain
    }

    private fun rms(pcm: ShortArray, count: Int): Double {
        if (count <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until count) { val s = pcm[i].toDouble(); sum += s * s }
        return kotlin.math.sqrt(sum / count)
    }

    /**
     * Active only in speaker mode with playback RMS of at least 500. Example: playback 1000 and
     * capture 1999 give coherence 0.5, above 0.3, so the frame is scaled by 0.3 + 0.7 * 0.5 =
     * 0.65; full coherence scales it by 0.3.
     */
    private fun applyResidualEchoSuppression(pcm: ShortArray, count: Int) {
        if (!isSpeakerMode || playbackRmsEma < 500.0) return
        var sum = 0.0
        for (i in 0 until count) { val s = pcm[i].toDouble(); sum += s * s }
        val captureRms = kotlin.math.sqrt(sum / count)
        val coherence = (playbackRmsEma / (captureRms + 1.0)).coerceIn(0.0, 1.0)
        if (coherence > ECHO_SUPPRESS_RATIO) {
            val atten = ECHO_SUPPRESS_RATIO + (1.0 - ECHO_SUPPRESS_RATIO) * (1.0 - coherence)
            for (i in 0 until count) pcm[i] = (pcm[i] * atten).toInt().toShort()
        }
    }

    private fun startCaptureThread() {
        captureThread = Thread({
            // Recording, audio mode and effects are set up on this thread just before the read
            // loop, so restarts and the first start follow the same sequence.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            audioRecord?.startRecording()
            try { val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager; am.mode = AudioManager.MODE_IN_COMMUNICATION; Log.w(TAG, "AudioMode: ${am.mode}") } catch (_: Exception) {}
            // Effects are attached only when the recorder has a real session id.
            audioRecord?.audioSessionId?.let { sessionId -> if (sessionId != AudioManager.AUDIO_SESSION_ID_GENERATE) attachAudioEffects(sessionId) }
            Log.w(TAG, "Capture: AEC=${aec?.enabled} NS=${ns?.enabled} AGC=${agc?.enabled} +sw-AGC +sw-NS +HPF")
            val pcm = ShortArray(FRAME_SAMPLES)
            val opusBuf = ByteArray(OPUS_MAX_PACKET)
            var readErrors = 0
            while (running.get() && !Thread.currentThread().isInterrupted) {
                val read = try {
                    audioRecord?.read(pcm, 0, FRAME_SAMPLES) ?: break
                } catch (e: Exception) {
                    readErrors++
                    Log.w(TAG, "AudioRecord read exception count=$readErrors: ${e.message}")
                    // A restart flag set while read threw, or a third failure in a row, rebuilds
                    // the recorder; a failed rebuild ends capture for the rest of the call.
                    if (captureRestartRequested.getAndSet(false) || readErrors >= 3) {
                        if (restartAudioRecord()) {
                            readErrors = 0
                            Log.w(TAG, "AudioRecord restarted after read exception")
                        } else {
                            Log.e(TAG, "AudioRecord restart failed after exception — capture stopping")
                            break
                        }
                    }
                    continue
                }

                // A pending watchdog request drops the frame just read and rebuilds the recorder
                if (captureRestartRequested.getAndSet(false)) {
                    if (restartAudioRecord()) {
                        readErrors = 0
                        Log.w(TAG, "AudioRecord restarted after watchdog request")
                    } else {
                        Log.e(TAG, "AudioRecord watchdog restart failed — capture stopping")
                        break
                    }
                    continue
                }

                // Negative return values are error codes. Three in a row trigger a rebuild, and
                // any successful read resets the count.
                if (read < 0) {
                    readErrors++
                    Log.w(TAG, "AudioRecord read error=$read count=$readErrors")
                    if (readErrors >= 3) {
                        if (restartAudioRecord()) {
                            readErrors = 0
                            Log.w(TAG, "AudioRecord restarted after read errors")
                        } else {
                            Log.e(TAG, "AudioRecord restart failed — capture stopping")
                            break
                        }
                    }
                    continue
                }
                readErrors = 0

                // The read timestamp advances even while muted or on a short read, so the watchdog
                // sees the device as alive.
                if (read > 0) lastCaptureReadAtMs.set(System.currentTimeMillis())
                // Only full 960-sample frames are encoded, because the encoder is fed exactly
                // FRAME_SAMPLES; short reads and muted frames are dropped.
                if (read != FRAME_SAMPLES || isMuted) continue
                // Stage order matters: the gate and the AGC both use the RMS taken after the
                // high-pass filter and before gating, and AGC comes last so its gain also lifts
                // the gated and echo-reduced signal.
                applyHighPassFilter(pcm, read)
                val rawRms = rms(pcm, read)
                val gateGain = applySoftwareNoiseGate(pcm, read, rawRms)
                val gatedRms = rms(pcm, read)
                applyResidualEchoSuppression(pcm, read)
                val gain = applySoftwareAgc(pcm, read, rawRms)
                try {
                    // Encode and encrypt errors are logged for each frame and the loop continues,
                    // so one bad frame does not end capture.
                    val opusLen = opusEncoder!!.encode(pcm, 0, FRAME_SAMPLES, opusBuf, 0, OPUS_MAX_PACKET)
                    if (opusLen <= 0) continue
                    val encrypted = encrypt(opusBuf, opusLen)
                    onEncryptedFrame?.invoke(encrypted)
                    lastCaptureTxAtMs.set(System.currentTimeMillis())
                    val sent = framesSent.incrementAndGet()
                    if (sent == 1L || sent % 500 == 0L) {
                        Log.w(TAG, String.format(
                            "TX #%d opus=%dB rawRms=%.0f gateScale=%.2f postGateRms=%.0f postAgcRms=%.0f agcGain=%.2f bw=%d jConf=%d",
                            sent,
                            opusLen,
                            rawRms,
                            gateGain,
                            gatedRms,
                            gain,
                            agcGain,
                            currentBitrate,
                            jitterConfidence
                        ))
                    }
                } catch (e: Exception) { Log.e(TAG, "Encode error: ${e.message}") }
            }
            Log.w(TAG, "Capture thread ended")
        }, "AudioRelay-Capture").apply { start() }
    }

    /**
     * Every second, unless muted, it compares the last read and last transmit times with the 3 s
     * stall limit and asks for a restart when either is older.
     */
    private fun startCaptureWatchdogThread() {
        captureWatchdogThread = Thread({
            while (running.get() && !Thread.currentThread().isInterrupted) {
                try { Thread.sleep(CAPTURE_WATCHDOG_INTERVAL_MS) } catch (_: InterruptedException) { break }
                if (!running.get() || isMuted) continue
                val now = System.currentTimeMillis()
                val readAge = now - lastCaptureReadAtMs.get()
                val txAge = now - lastCaptureTxAtMs.get()
                if (readAge <= CAPTURE_STALL_MS && txAge <= CAPTURE_STALL_MS) continue
                requestCaptureRestart("readAge=${readAge}ms txAge=${txAge}ms")
            }
        }, "AudioRelay-CaptureWatchdog").apply { start() }
    }

    private fun requestCaptureRestart(reason: String) {
        if (!running.get() || isMuted) return
        // compareAndSet lets only one request be pending at a time.
        if (!captureRestartRequested.compareAndSet(false, true)) return
        Log.w(TAG, "Capture watchdog requesting AudioRecord restart ($reason)")
        // Stopping the recorder here unblocks a capture thread stuck in read, so it reaches the
        // flag check and rebuilds on its own thread.
        try { audioRecord?.stop() } catch (_: Exception) {}
    }

    /**
     * The lock serializes rebuilds. The old effects and recorder are released before a new
     * recorder is created with the same settings as initAudioDevices, and both timestamps are
     * restamped so the watchdog gives the new device a full stall window.
     */
    private fun restartAudioRecord(): Boolean {
        synchronized(captureRestartLock) {
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.mode = AudioManager.MODE_IN_COMMUNICATION

                releaseAudioEffects()
                try { audioRecord?.stop() } catch (_: Exception) {}
                try { audioRecord?.release() } catch (_: Exception) {}
                audioRecord = null

                // Permission can be revoked mid-call; in that case audioRecord stays null and
                // capture stops.
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false

                val minREC = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minREC.coerceAtLeast(FRAME_BYTES_PCM * 2))
                if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord re-init failed")
                    audioRecord?.release(); audioRecord = null; return false
                }

                val sessionId = audioRecord!!.audioSessionId
                attachAudioEffects(sessionId)
                audioRecord!!.startRecording()
                lastCaptureReadAtMs.set(System.currentTimeMillis())
                lastCaptureTxAtMs.set(System.currentTimeMillis())
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                Log.w(TAG, "AudioRecord restarted: session=$sessionId mode=${am.mode}")
                return true
            } catch (e: Exception) {
                Log.e(TAG, "AudioRecord restart exception: ${e.message}")
                return false
            }
        }
    }

    /**
     * Each Wait sleeps 2 ms and polls again, while every other result decodes into the shared
     * 960-sample buffer and writes it to the track.
     */
    private fun startPlaybackThread() {
        playbackThread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            audioTrack?.play()
            Log.w(TAG, "Playback thread running")
            val pcm = ShortArray(FRAME_SAMPLES)
            while (running.get() && !Thread.currentThread().isInterrupted) {
                var samples = 0; var isConcealment = true
                try {
                    when (val result = jitterBuffer.poll()) {
                        is AudioJitterBuffer.PollResult.Play -> {
                            val op = result.frame.opusPayload; samples = opusDecoder!!.decode(op, 0, op.size, pcm, 0, FRAME_SAMPLES, false)
                            if (samples > 0) { framesPlayed.incrementAndGet(); isConcealment = false }
                        }
                        is AudioJitterBuffer.PollResult.RecoverWithFec -> {
                            // Passing true asks the decoder for the in-band FEC copy of the
                            // missing frame carried inside this later packet. If that yields no
                            // samples, a null packet makes the decoder produce loss concealment
                            // instead.
                            val op = result.fecFrame.opusPayload; samples = opusDecoder!!.decode(op, 0, op.size, pcm, 0, FRAME_SAMPLES, true)
                            if (samples > 0) { fecRecoveries.incrementAndGet(); framesPlayed.incrementAndGet(); isConcealment = false }
                            else { plcFrames.incrementAndGet(); concealedFrames(); samples = opusDecoder!!.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, false) }
                        }
                        is AudioJitterBuffer.PollResult.Conceal -> { plcFrames.incrementAndGet(); concealedFrames(); samples = opusDecoder!!.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, false) }
                        AudioJitterBuffer.PollResult.Wait -> { try { Thread.sleep(2) } catch (_: InterruptedException) { break } }
                    }
                } catch (e: Exception) {
                    // Decode exceptions count toward the same decryptErrors counter used for
                    // decryption failures, and the frame is then concealed.
                    val errors = decryptErrors.incrementAndGet()
                    if (errors == 1L || errors % 100 == 0L) Log.e(TAG, "Decode err #$errors: ${e.message}")
                    try { plcFrames.incrementAndGet(); concealedFrames(); samples = opusDecoder!!.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, false) } catch (_: Exception) {}
                }
                if (samples > 0) {
                    // Only real decoded speech in speaker mode feeds the playback loudness
                    // average; concealed output and earpiece mode decay it by 10% per frame. With
                    // weights 0.85 and 0.15, steady playback RMS 2000 settles the average at 2000.
                    if (isSpeakerMode && !isConcealment) {
                        var sum = 0.0; for (i in 0 until samples) { val s = pcm[i].toDouble(); sum += s * s }
                        playbackRmsEma = playbackRmsEma * 0.85 + kotlin.math.sqrt(sum / samples) * ECHO_SUPPRESS_ALPHA
                    } else playbackRmsEma *= 0.9
                    audioTrack?.write(pcm, 0, samples)
                }
            }
            Log.w(TAG, "Playback thread ended")
        }, "AudioRelay-Playback").apply { start() }
    }

    /**
     * The configured version picks the format for every outgoing frame; the receive side detects
     * v2 per frame.
     */
    private fun encrypt(opusData: ByteArray, length: Int): ByteArray =
        if (mediaCryptoVersion >= 2) encryptV2(opusData, length) else encryptLegacy(opusData, length)

    /**
     * Each v2 frame gets a fresh random 12-byte nonce. Stream id, counter (used as both sequence
     * and frame index) and 20 ms duration are packed into the plaintext, so the receiver
     * authenticates them together with the Opus payload.
     */
    private fun encryptV2(opusData: ByteArray, length: Int): ByteArray {
        val counter = sendCounter.incrementAndGet()
        val nonce = ByteArray(12).also(secureRandom::nextBytes)
        val plaintext = opusData.copyOfRange(0, length)
        val framePlaintext = CallMediaFrame.encodeV2Plaintext(
            streamId = streamId,
            sequence = counter,
            frameIndex = counter,
            flags = 0,
            durationMs = FRAME_MS,
            opusPayload = plaintext
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sendKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(V2_AUDIO_AAD)
        val ciphertextAndTag = cipher.doFinal(framePlaintext)
        return CallMediaFrame.wrapEncryptedV2(nonce, ciphertextAndTag)
    }

    /**
     * Wire format: 8-byte big-endian counter followed by ciphertext and a 16-byte tag. Example:
     * counter 258 writes the prefix 00 00 00 00 00 00 01 02.
     */
    private fun encryptLegacy(opusData: ByteArray, length: Int): ByteArray {
        val counter = sendCounter.incrementAndGet()
        val nonce = counterToNonce(counter)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sendKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
        val ciphertextAndTag = cipher.doFinal(opusData, 0, length)
        val output = ByteArray(COUNTER_BYTES + ciphertextAndTag.size)
        for (i in 0 until COUNTER_BYTES) output[i] = ((counter shr (8 * (COUNTER_BYTES - 1 - i))) and 0xFF).toByte()
        System.arraycopy(ciphertextAndTag, 0, output, COUNTER_BYTES, ciphertextAndTag.size)
        return output
    }

    /**
     * Reset in start; nothing else in this class reads or writes it.
     */
    private val legacyReceiveSequence = AtomicLong(0)

    /**
     * Returns null when the frame fails to parse, fails authentication, or is a legacy frame while
     * version 2 is configured.
     */
    private fun decryptFrame(data: ByteArray): AudioJitterBuffer.Frame? {
        if (CallMediaFrame.isEncryptedV2(data)) return decryptV2(data)
        if (mediaCryptoVersion >= 2) return null
        val decrypted = decryptLegacy(data) ?: return null
        // Legacy frames are numbered by their authenticated counter prefix under stream 0, so a
        // frame delivered twice carries the same sequence both times.
        var sequence = 0L
        for (i in 0 until COUNTER_BYTES) sequence = (sequence shl 8) or (data[i].toLong() and 0xFF)
        return AudioJitterBuffer.Frame(
            streamId = 0L,
            sequence = sequence,
            frameIndex = sequence,
            opusPayload = decrypted,
            durationMs = FRAME_MS
        )
    }

    /**
     * Fails closed: bad framing, a bad tag, an unparsable plaintext or any duration other than 20
     * ms all return null, so such frames never reach the jitter buffer.
     */
    private fun decryptV2(data: ByteArray): AudioJitterBuffer.Frame? {
        val encrypted = CallMediaFrame.unwrapEncryptedV2(data) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, receiveKey, GCMParameterSpec(GCM_TAG_BITS, encrypted.nonce))
        cipher.updateAAD(V2_AUDIO_AAD)
        val framePlaintext = try { cipher.doFinal(encrypted.ciphertext) } catch (_: AEADBadTagException) { return null }
        val frame = CallMediaFrame.decodeV2Plaintext(framePlaintext) ?: return null
        if (frame.durationMs != FRAME_MS) return null
        return AudioJitterBuffer.Frame(
            streamId = frame.streamId,
            sequence = frame.sequence,
            frameIndex = frame.frameIndex,
            opusPayload = frame.opusPayload,
            durationMs = frame.durationMs
        )
    }

    /**
     * Returns only the Opus bytes, choosing the format the same way decryptFrame does.
     */
    private fun decrypt(data: ByteArray): ByteArray? =
        if (CallMediaFrame.isEncryptedV2(data)) decryptV2(data)?.opusPayload else decryptLegacy(data)

    private fun decryptLegacy(data: ByteArray): ByteArray? {
        // The shortest valid frame is 24 bytes: an 8-byte counter plus a 16-byte tag with an empty
        // payload.
        if (data.size < COUNTER_BYTES + 16) return null

        var counter = 0L
        for (i in 0 until COUNTER_BYTES) counter = (counter shl 8) or (data[i].toLong() and 0xFF)
        val nonce = counterToNonce(counter)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, receiveKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
        // Decryption starts after the prefix, and a tag mismatch yields null instead of throwing.
        return try { cipher.doFinal(data, COUNTER_BYTES, data.size - COUNTER_BYTES) } catch (_: AEADBadTagException) { null }
    }

    /**
     * Writes the counter big-endian into bytes 4..11 and leaves bytes 0..3 zero. Example: counter
     * 1 gives a nonce whose last byte is 01 and whose other bytes are all 00.
     */
    private fun counterToNonce(counter: Long): ByteArray {
        val nonce = ByteArray(12)
        for (i in 0 until COUNTER_BYTES) nonce[12 - 1 - i] = ((counter shr (8 * i)) and 0xFF).toByte()
        return nonce
    }

    private fun concealedFrames() { framesConcealed.incrementAndGet() }

    /**
     * These counters are reset in start and appear only in the stop summary log.
     */
    private val duplicateFrames = AtomicLong(0)
    private val staleFrames = AtomicLong(0)
    private val fecRecoveries = AtomicLong(0)
    private val plcFrames = AtomicLong(0)

    /**
     * Returns the latest jitter estimate from the receive path; it is 0 until a frame is accepted.
     */
    fun currentJitterMs(): Double = jitterMs
    /**
     * Speaker mode turns on playback loudness tracking and capture-side residual echo suppression.
     */
    fun updateSpeakerMode(speaker: Boolean) { isSpeakerMode = speaker }
    /**
     * Transport tag passed with each incoming frame; it selects which receive counter is
     * incremented and is shown in logs.
     */
    enum class MediaPath { WS, UDP }
}
