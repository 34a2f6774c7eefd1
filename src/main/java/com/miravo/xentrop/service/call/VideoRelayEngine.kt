/*
 * Captures camera frames straight into a hardware H.264 encoder through its input Surface, seals
 * each encoded output with AES-GCM and hands it to onEncryptedFrame. Incoming sealed packets wait
 * in a bounded queue for a decode thread that opens them and feeds a decoder rendering onto a
 * caller-supplied Surface. start must run first: it checks the two 32-byte keys, starts the camera
 * and codec handler threads and both codecs, and only then opens the camera; stop undoes this,
 * camera first. The running flag gates the entry points and background callbacks, and enabled
 * decides whether the camera may be open.
 */
package com.miravo.xentrop.service.call

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypted H.264 video relay engine.
 *
 * Uses MediaCodec for hardware-accelerated H.264 encode/decode.
 * Camera2 API captures directly to encoder Surface — zero-copy pipeline.
 *
 * Runtime controls:
 * - [setEnabled] toggles sending on the already-open call session.
 * - [switchCamera] swaps front/back without renegotiating.
 */
class VideoRelayEngine(private val context: Context) {

    companion object {
        private const val TAG = "VideoRelay"

        // AES-256-GCM constants
        private const val GCM_TAG_BITS = 128
        /**
         * Width of both the big-endian counter header in front of each sealed packet and the
         * counter part of the 12-byte GCM nonce.
         */
        private const val COUNTER_BYTES = 8

        // Tier 0: 640x480 — 500kbps (default)
        // Tier 1: 640x480 — 800kbps
        // Tier 2: 1280x720 — 1Mbps
        // Tier 3: 1280x720 — 1.5Mbps
        private val TIERS = arrayOf(
            Triple(640, 480, 500_000),
            Triple(640, 480, 800_000),
            Triple(1280, 720, 1_000_000),
            Triple(1280, 720, 1_500_000)
        )
        /**
         * Indices into TIERS; adaptation moves currentTier one step at a time between TIER_480_LOW
         * and TIER_720_HIGH.
         */
        private const val TIER_480_LOW = 0
        private const val TIER_480_HIGH = 1
        private const val TIER_720_LOW = 2
        private const val TIER_720_HIGH = 3
        private const val MIME = "video/avc"
        /**
         * Passed as KEY_I_FRAME_INTERVAL, so the encoder emits a keyframe about every two seconds;
         * requestKeyframe can force one sooner.
         */
        private const val KEYFRAME_INTERVAL_SEC = 2

        // Jitter thresholds for bitrate adaptation
        private const val BW_LOW_JITTER_MS = 15.0
        /**
         * Jitter above this steps one tier down; between BW_LOW_JITTER_MS and this value the tier
         * is left as is.
         */
        private const val BW_HIGH_JITTER_MS = 40.0
        /**
         * Compared against the time since the last tier change in either direction, so an upgrade
         * also waits 5 s after a downgrade.
         */
        private const val BW_UPGRADE_STABLE_MS = 5000  // must be stable 5s before upgrade
        
        // Decode queue backpressure — drop oldest when over limit
        private const val MAX_DECODE_QUEUE = 8
    }

    /**
     * Both keys are built from the 32-byte arrays in start and cleared in stop; encryptVideo and
     * decryptVideo use them as AES-256 keys.
     */
    private var sendKey: SecretKeySpec? = null
    private var receiveKey: SecretKeySpec? = null

    /**
     * Read on the caller, camera, codec and decode threads; cleared by stop or by a failed key
     * check in start.
     */
    private val running = AtomicBoolean(false)
    /**
     * Source of the per-packet nonce counter; reset to 0 in start and advanced before each use, so
     * the first packet of a session carries counter 1.
     */
    private val sendCounter = AtomicLong(0)
    private val framesSent = AtomicLong(0)
    private val framesReceived = AtomicLong(0)
    private val decodeErrors = AtomicLong(0)

    // Encoder
    private var encoder: MediaCodec? = null
    /**
     * Created by startEncoder and used by openCamera as the capture target: the camera draws into
     * it and the encoder reads from it.
     */
    private var encoderInputSurface: Surface? = null

    // Decoder
    private var decoder: MediaCodec? = null
    /**
     * Polls decodeQueue; stop interrupts it and waits up to 500 ms for it to end.
     */
    private var decodeThread: Thread? = null

    // Camera
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var cameraThread: HandlerThread? = null
    private var codecThread: HandlerThread? = null
    /**
     * cameraHandler receives camera and capture-session callbacks; codecHandler receives encoder
     * output callbacks, so encryption, adaptBitrate and onEncryptedFrame run on the codec thread.
     */
    private var cameraHandler: Handler? = null
    private var codecHandler: Handler? = null
    private var localPreviewSurface: Surface? = null  // local PIP preview Surface (this device's camera)
    private var remoteRenderSurface: Surface? = null  // remote render Surface (other device's frames)

    // Bandwidth adaptation state
    private var currentTier = TIER_480_LOW
    /**
     * Timestamp of the last tier change, also set in start, so the first upgrade needs more than 5
     * s after starting.
     */
    private var lastUpgradeTime = 0L

    // Decode queue for incoming frames (backpressure)
    private val decodeQueue = ConcurrentLinkedQueue<ByteArray>()

    // Frame-rate timing
    private var encodeStartMs = 0L
    /**
     * Set when the first sent or received frame is counted; the logged fps divides frame counts by
     * the time elapsed since these.
     */
    private var decodeStartMs = 0L

    /** Camera mode — true = front (selfie), false = back */
    private var useFrontCamera = true

    /** Whether video sending is active (camera encoding) */
    @Volatile
    private var enabled = true

    // ── Configuration ──────────────────────────────────────────

    /**
     * Start video relay — initializes encoder, decoder, camera.
     */
    fun start(
        sendKeyBytes: ByteArray,
        receiveKeyBytes: ByteArray,
        previewSurface: Surface,
        renderSurface: Surface
    ) {
        // getAndSet makes a second start while running a no-op; each failure path below must clear
        // the flag again, directly or through stop.
        if (running.getAndSet(true)) return

        // AES-256 needs 32-byte keys; nothing has been allocated yet at this point, so only the
        // flag is reset.
        if (sendKeyBytes.size != 32 || receiveKeyBytes.size != 32) {
            Log.e(TAG, "Invalid video key length send=${sendKeyBytes.size} receive=${receiveKeyBytes.size}")
            running.set(false)
            return
        }

        sendKey = SecretKeySpec(sendKeyBytes, "AES")
        receiveKey = SecretKeySpec(receiveKeyBytes, "AES")

        // Counters and tier return to their initial values so each session's nonces, statistics
        // and adaptation start fresh.
        sendCounter.set(0)
        framesSent.set(0)
        framesReceived.set(0)
        decodeErrors.set(0)
        currentTier = TIER_480_LOW
        lastUpgradeTime = System.currentTimeMillis()

        localPreviewSurface = previewSurface
        remoteRenderSurface = renderSurface

        // Camera thread
        cameraThread = HandlerThread("VideoRelay-Camera").apply { start() }
        // Handlers must exist before startEncoder, which registers encoderCallback on
        // codecHandler, and before openCamera, which returns early without cameraHandler.
        cameraHandler = Handler(cameraThread!!.looper)

        // Codec thread
        codecThread = HandlerThread("VideoRelay-Codec").apply { start() }
        codecHandler = Handler(codecThread!!.looper)

        // Start encoder with default preset (480p@500kbps)
        val (w, h, bitrate) = TIERS[TIER_480_LOW]
        // The encoder goes first because openCamera needs encoderInputSurface as a capture target;
        // width 640 here also means 24 fps in startEncoder.
        if (!startEncoder(w, h, bitrate)) {
            Log.e(TAG, "Encoder init failed")
            // stop works here because running is already true; it releases whatever had been
            // created.
            stop()
            return
        }

        // Start decoder (if we have a render surface)
        if (!startDecoder(w, h)) {
            Log.e(TAG, "Decoder init failed")
            stop()
            return
        }

        // Start decode polling thread
        startDecodeThread()

        // Open camera
        openCamera()

        Log.w(TAG, "Started: ${w}x${h}@${bitrate / 1000}kbps front=$useFrontCamera")
    }

    fun stop() {
        // Only the call that flips running from true to false does the teardown, so repeated stops
        // do nothing.
        if (!running.getAndSet(false)) return

        // The camera goes first so no more frames reach the encoder surface while the codecs are
        // torn down.
        closeCamera()

        // The interrupt breaks the decode loop out of its 2 ms sleep; the bounded join gives it
        // time to leave feedDecoder before the decoder is released below.
        decodeThread?.interrupt()
        try { decodeThread?.join(500) } catch (_: Exception) {}
        decodeThread = null

        try { encoder?.stop() } catch (_: Exception) {}
        try { encoder?.release() } catch (_: Exception) {}
        encoder = null
        // The input surface came from createInputSurface and is released after the encoder that
        // read from it.
        encoderInputSurface?.release()
        encoderInputSurface = null

        try { decoder?.stop() } catch (_: Exception) {}
        try { decoder?.release() } catch (_: Exception) {}
        decoder = null

        // quitSafely lets callbacks already queued run before the looper threads end.
        cameraThread?.quitSafely()
        codecThread?.quitSafely()
        cameraThread = null
        codecThread = null
        cameraHandler = null
        codecHandler = null

        decodeQueue.clear()
        sendKey = null
        receiveKey = null
        localPreviewSurface = null
        remoteRenderSurface = null

        Log.w(TAG, "Stopped (sent=${framesSent.get()} recv=${framesReceived.get()} decErr=${decodeErrors.get()})")
    }

    /**
     * Toggle video sending at runtime.
     * Disabling closes the camera; enabling reopens it while running.
     */
    fun setEnabled(on: Boolean) {
        // enabled is written before the camera action so a camera open already in flight sees the
        // new value in onOpened and closes the device.
        enabled = on
        if (!on) {
            // Camera close stops the frame pipeline
            closeCamera()
        } else if (running.get()) {
            // Reopening happens only inside a running session; enabling before start just sets the
            // flag for the next openCamera.
            openCamera()
        }
        Log.w(TAG, "Video enabled=$on")
    }

    /**
     * Switch between front and back camera.
     */
    fun switchCamera() {
        if (!running.get() || !enabled) return
        // findCamera reads this flag, so it flips before the reopen; the encoder and its surface
        // stay as they are.
        useFrontCamera = !useFrontCamera
        closeCamera()
        openCamera()
        Log.w(TAG, "Switched camera: front=$useFrontCamera")
    }

    /**
     * Process incoming encrypted video frame.
     * Drops oldest frames if decode queue exceeds [MAX_DECODE_QUEUE].
     */
    fun onRemoteVideo(encrypted: ByteArray) {
        // May be called from any thread; decodeQueue is a concurrent queue, and the counter is
        // atomic.
        if (!running.get()) return
        val count = framesReceived.incrementAndGet()

        // Backpressure — drop oldest if over limit
        while (decodeQueue.size > MAX_DECODE_QUEUE) {
            // After trimming, the queue holds at most MAX_DECODE_QUEUE entries, so with the new
            // frame at most nine; the oldest frames are lost first.
            decodeQueue.poll() // drop oldest
        }

        decodeQueue.offer(encrypted)

        if (count == 1L) decodeStartMs = System.currentTimeMillis()
        // Logs on the first frame and every 300th; for example 300 frames over 12,500 ms gives 300
        // × 1000 / 12500 = 24 fps. On the first frame elapsed is 0, so fps prints 0.
        if (count == 1L || count % 300 == 0L) {
            val elapsed = if (decodeStartMs > 0) (System.currentTimeMillis() - decodeStartMs) else 0L
            val fps = if (elapsed > 0) (count * 1000) / elapsed else 0L
            Log.w(TAG, "VRX #$count q=${decodeQueue.size} rxFps=$fps decErr=${decodeErrors.get()}")
        }
    }

    // ── Encoder ─────────────────────────────────────────────────

    private fun startEncoder(w: Int, h: Int, bitrate: Int): Boolean {
        return try {
            val format = MediaFormat.createVideoFormat(MIME, w, h).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                // Widths of 1280 or more get 30 fps; start always passes 640x480, which gets 24.
                setInteger(MediaFormat.KEY_FRAME_RATE, if (w >= 1280) 30 else 24)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEYFRAME_INTERVAL_SEC)
                // Variable bitrate mode; applyTier later changes only the target bitrate through
                // setParameters.
                setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                setInteger(MediaFormat.KEY_PRIORITY, 0) // real-time priority
            }

            val codec = MediaCodec.createEncoderByType(MIME)
            // In MediaCodec's asynchronous mode the callback is set before configure; codecHandler
            // routes the callbacks to the codec thread.
            codec.setCallback(encoderCallback, codecHandler)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // createInputSurface must come after configure and before start; camera frames drawn
            // into it are the encoder's only input.
            encoderInputSurface = codec.createInputSurface()
            codec.start()
            encoder = codec
            true
        } catch (e: Exception) {
            Log.e(TAG, "Encoder setup failed: ${e.message}")
            false
        }
    }

    /**
     * With Surface input the codec's input side is fed by the camera, so only output and status
     * callbacks do work.
     */
    private val encoderCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            // No CPU-side input — using Surface input
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo
        ) {
            // After stop the codec may still deliver buffers; those are not sent.
            if (!running.get()) return

            try {
                // Codec-config output carries the SPS/PPS parameter sets the remote decoder needs
                // before it can decode frames; they are encrypted and sent like any packet but not
                // counted in framesSent.
                val isCodecConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                if (isCodecConfig) {
                    // SPS/PPS — send as keyframe header
                    val buf = codec.getOutputBuffer(index) ?: return
                    val dataSize = info.size
                    val data = ByteArray(dataSize)
                    // The encoded bytes lie at info.offset for info.size bytes; they are copied
                    // out and the buffer released before encrypting, so the codec can reuse it.
                    buf.position(info.offset)
                    buf.get(data, 0, info.size)
                    codec.releaseOutputBuffer(index, false)

                    val encrypted = encryptVideo(data)
                    onEncryptedFrame?.invoke(encrypted)
                    Log.w(TAG, "SPS/PPS sent: ${dataSize}B")
                } else if (info.size > 0) {
                    val buf = codec.getOutputBuffer(index) ?: return
                    val dataSize = info.size
                    val data = ByteArray(dataSize)
                    buf.position(info.offset)
                    buf.get(data, 0, info.size)
                    codec.releaseOutputBuffer(index, false)

                    val encrypted = encryptVideo(data)
                    onEncryptedFrame?.invoke(encrypted)

                    // Only media frames count here; config packets still advance sendCounter, so
                    // sendCounter is at least framesSent.
                    val count = framesSent.incrementAndGet()
                    if (count == 1L) encodeStartMs = System.currentTimeMillis()
                    if (count == 1L || count % 300 == 0L) {
                        val elapsed = if (encodeStartMs > 0) (System.currentTimeMillis() - encodeStartMs) else 0L
                        val fps = if (elapsed > 0) (count * 1000) / elapsed else 0L
                        val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                        Log.w(TAG, "VTX #$count h264=${dataSize}B key=$isKey tier=$currentTier fps=$fps")
                    }

                    // Check bandwidth adaptation on every sent frame
                    adaptBitrate()
                } else {
                    // Buffers with no bytes are returned to the codec without sending anything.
                    codec.releaseOutputBuffer(index, false)
                }
            } catch (e: Exception) {
                try { codec.releaseOutputBuffer(index, false) } catch (_: Exception) {}
                Log.e(TAG, "Encoder output error: ${e.message}")
            }
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            Log.e(TAG, "Encoder error: ${e.message}")
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            Log.w(TAG, "Encoder format: $format")
        }
    }

    // ── Decoder ─────────────────────────────────────────────────

    private fun startDecoder(w: Int, h: Int): Boolean {
        // Returns false when no render surface is set; start sets it from its non-null argument
        // just before.
        if (remoteRenderSurface == null) return false

        return try {
            val format = MediaFormat.createVideoFormat(MIME, w, h)
            val codec = MediaCodec.createDecoderByType(MIME)
            // Configured with the render surface, the decoder draws a frame onto it when its
            // output buffer is released with render set to true.
            codec.configure(format, remoteRenderSurface, null, 0)
            codec.start()
            decoder = codec
            true
        } catch (e: Exception) {
            Log.e(TAG, "Decoder setup failed: ${e.message}")
            false
        }
    }

    private fun startDecodeThread() {
        decodeThread = Thread({
            // The loop ends on stop's flag clear or its interrupt, whichever it sees first.
            while (running.get() && !Thread.currentThread().isInterrupted) {
                val encrypted = decodeQueue.poll()
                if (encrypted == null) {
                    try {
                        // An empty queue waits 2 ms before polling again instead of spinning; an
                        // interrupt here ends the thread.
                        Thread.sleep(2)
                        continue
                    } catch (e: InterruptedException) {
                        break
                    }
                }

                try {
                    val h264 = decryptVideo(encrypted)
                    // null means the packet was shorter than the counter header plus the GCM tag.
                    if (h264 == null) {
                        decodeErrors.incrementAndGet()
                        continue
                    }
                    feedDecoder(h264)
                } catch (e: Exception) {
                    val errCount = decodeErrors.incrementAndGet()
                    if (errCount == 1L || errCount % 50 == 0L) {
                        Log.e(TAG, "Decode err #$errCount: ${e.message}")
                    }
                }
            }
            Log.w(TAG, "Decode thread ended")
        }, "VideoRelay-Decode").also { it.start() }
    }

    private fun feedDecoder(h264: ByteArray) {
        val codec = decoder ?: return
        // Waits up to 10,000 µs (10 ms) for a free input buffer; if none frees up, this packet is
        // dropped.
        val inputIndex = codec.dequeueInputBuffer(10_000)
        if (inputIndex < 0) return

        val inputBuffer = codec.getInputBuffer(inputIndex) ?: return
        inputBuffer.clear()
        inputBuffer.put(h264)

        // Presentation time is the current time in microseconds, since the packets carry no
        // timestamp; flags 0 marks plain data, SPS/PPS packets included.
        codec.queueInputBuffer(
            inputIndex,
            0,
            h264.size,
            System.nanoTime() / 1000,
            0
        )

        // Release decoded output to surface
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A zero timeout drains only outputs already ready; any negative status code ends the
            // loop, and frames not yet ready are picked up after the next input.
            val outputIndex = codec.dequeueOutputBuffer(info, 0)
            if (outputIndex < 0) break
            // Buffers with data are rendered to the surface; empty ones are just returned.
            codec.releaseOutputBuffer(outputIndex, info.size > 0)
        }
    }

    // ── Camera ──────────────────────────────────────────────────

    private fun openCamera() {
        // No camera without a running session, video enabled, the camera thread and the encoder's
        // input surface.
        if (!running.get() || !enabled) return
        val handler = cameraHandler ?: return
        val encSurface = encoderInputSurface ?: return

        val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // findCamera falls back to the first listed camera when the wanted facing is missing, so
        // null here means no camera is listed at all.
        val cameraId = findCamera(cm) ?: run {
            Log.e(TAG, "No suitable camera found")
            return
        }

        try {
            cm.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // Opening is asynchronous; stop or setEnabled(false) may have run meanwhile,
                    // in which case the new device is closed instead of used.
                    if (!running.get() || !enabled) {
                        camera.close()
                        return
                    }
                    cameraDevice = camera
                    startCameraSession(camera, encSurface)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraDevice = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e(TAG, "Camera error: $error")
                    camera.close()
                    cameraDevice = null
                }
            }, handler)
        } catch (e: SecurityException) {
            // CameraManager.openCamera throws SecurityException when the CAMERA permission has not
            // been granted.
            Log.e(TAG, "Camera permission denied: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Camera open failed: ${e.message}")
        }
    }

    private fun startCameraSession(camera: CameraDevice, encoderSurface: Surface) {
        // The encoder surface is always a target; the preview is added only while its Surface is
        // still valid.
        val targets = mutableListOf<Surface>(encoderSurface)
        val preview = localPreviewSurface
        preview?.let { if (it.isValid) targets.add(it) }

        try {
            camera.createCaptureSession(
                targets,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // Session creation is asynchronous too; if stop ran meanwhile the session
                        // is closed instead of stored.
                        if (!running.get()) {
                            session.close()
                            return
                        }
                        captureSession = session
                        try {
                            val request = camera.createCaptureRequest(
                                CameraDevice.TEMPLATE_RECORD
                            ).apply {
                                addTarget(encoderSurface)
                                // A request may only target surfaces the session was configured
                                // with, so the preview gets the same validity check as above.
                                preview?.let { if (it.isValid) addTarget(it) }
                                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                                set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                            }
                            // The repeating record-template request keeps frames flowing into the
                            // encoder and preview until closeCamera stops it; no capture callback
                            // is needed.
                            session.setRepeatingRequest(request.build(), null, cameraHandler)
                            Log.w(TAG, "Camera session started (targets=${targets.size})")
                        } catch (e: Exception) {
                            Log.e(TAG, "Repeating request failed: ${e.message}")
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.e(TAG, "Camera session config failed")
                    }
                },
                cameraHandler
            )
        } catch (e: Exception) {
            Log.e(TAG, "Camera session create failed: ${e.message}")
        }
    }

    /**
     * Stops the repeating request before closing the session and then the device; null fields make
     * each step a no-op, and swallowed errors let teardown run to the end.
     */
    private fun closeCamera() {
        try { captureSession?.stopRepeating() } catch (_: Exception) {}
        try { captureSession?.close() } catch (_: Exception) {}
        captureSession = null
        try { cameraDevice?.close() } catch (_: Exception) {}
        cameraDevice = null
    }

    /**
     * Camera sensor orientation in degrees — stored for UI rotation.
     */
    @Volatile
    var sensorRotation = 270
        private set

    private fun findCamera(cm: CameraManager): String? {
        for (id in cm.cameraIdList) {
            val chars = cm.getCameraCharacteristics(id)
            val facing = chars.get(CameraCharacteristics.LENS_FACING) ?: continue
            if (facing == if (useFrontCamera) CameraCharacteristics.LENS_FACING_FRONT
                else CameraCharacteristics.LENS_FACING_BACK) {
                // Only a camera matching the wanted facing updates sensorRotation, falling back to
                // 270 when the characteristic is absent; the first-camera fallback leaves the
                // previous value.
                sensorRotation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 270
                Log.w(TAG, "Camera ${id} facing=${if (useFrontCamera) "front" else "back"} sensorOrientation=$sensorRotation")
                return id
            }
        }
        // Fallback: first available
        return cm.cameraIdList.firstOrNull()
    }

    // ── Bandwidth Adaptation ────────────────────────────────────

    /** Jitter provider in ms — drives bitrate adaptation */
    var jitterProvider: (() -> Double)? = null

    private fun adaptBitrate() {
        // Without a jitter provider nothing changes and the tier stays where it is.
        val jitterMs = jitterProvider?.invoke() ?: return
        val now = System.currentTimeMillis()

        // Downgrade: high jitter
        if (jitterMs > BW_HIGH_JITTER_MS && currentTier > TIER_480_LOW) {
            // For example tier 2 with 50 ms jitter becomes tier 1, 1 Mbps down to 800 kbps.
            currentTier = (currentTier - 1).coerceAtLeast(TIER_480_LOW)
            applyTier()
            // Resetting the timestamp on a downgrade makes the next upgrade wait a full stable
            // interval.
            lastUpgradeTime = now
            return
        }

        // Upgrade: stable for 5s
        if (jitterMs < BW_LOW_JITTER_MS
            && currentTier < TIER_720_HIGH
            && now - lastUpgradeTime > BW_UPGRADE_STABLE_MS
        ) {
            // For example tier 0 with 10 ms jitter and 6,000 ms since the last change becomes tier
            // 1, 500 up to 800 kbps; with only 4,000 ms elapsed nothing changes.
            currentTier = (currentTier + 1).coerceAtMost(TIER_720_HIGH)
            applyTier()
            lastUpgradeTime = now
        }
    }

    private fun applyTier() {
        // Only the bitrate element is read; the tier's width and height are not applied, so the
        // encoder keeps the size set in start.
        val (_, _, bitrate) = TIERS[currentTier]
        try {
            val params = android.os.Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate)
            }
            // setParameters changes the bitrate on the running encoder without restarting it.
            encoder?.setParameters(params)
            Log.w(TAG, "Bitrate tier=$currentTier → ${bitrate / 1000}kbps")
        } catch (e: Exception) {
            Log.e(TAG, "Bitrate change failed: ${e.message}")
        }
    }

    /** Force a keyframe */
    fun requestKeyframe() {
        try {
            val params = android.os.Bundle().apply {
                // The key's presence asks the encoder for a sync frame soon; before start or after
                // stop encoder is null and nothing happens.
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            }
            encoder?.setParameters(params)
            Log.w(TAG, "Keyframe requested")
        } catch (_: Exception) {}
    }

    // ── Encryption ──────────────────────────────────────────────

    private fun encryptVideo(h264Data: ByteArray): ByteArray {
        // incrementAndGet gives each packet a distinct counter within a session, and so a distinct
        // nonce under sendKey.
        val counter = sendCounter.incrementAndGet()
        val iv = videoNonce(counter)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sendKey, GCMParameterSpec(GCM_TAG_BITS, iv))

        // doFinal returns the ciphertext with the 16-byte GCM tag appended, so ct is 16 bytes
        // longer than the input.
        val ct = cipher.doFinal(h264Data)
        // Layout: 8-byte big-endian counter, then ciphertext and tag; for counter 258 the header
        // is 00 00 00 00 00 00 01 02.
        val out = ByteArray(COUNTER_BYTES + ct.size)
        for (i in 0 until COUNTER_BYTES) {
            // Byte i is taken from the top down: i = 0 shifts by 56 bits, i = 7 by 0.
            out[i] = ((counter shr ((COUNTER_BYTES - 1 - i) * 8)) and 0xFF).toByte()
        }
        System.arraycopy(ct, 0, out, COUNTER_BYTES, ct.size)
        return out
    }

    private fun decryptVideo(data: ByteArray): ByteArray? {
        // The minimum is 8 header bytes plus the 16-byte tag, 24 bytes; shorter input returns null
        // instead of throwing.
        if (data.size < COUNTER_BYTES + GCM_TAG_BITS / 8) return null

        var receivedCounter = 0L
        for (i in 0 until COUNTER_BYTES) {
            // Rebuilds the counter big-endian, mirroring encryptVideo; the mask stops sign
            // extension of negative bytes.
            receivedCounter = (receivedCounter shl 8) or (data[i].toLong() and 0xFF)
        }

        val iv = videoNonce(receivedCounter)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, receiveKey, GCMParameterSpec(GCM_TAG_BITS, iv))

        // Decrypts from offset 8 to the end; a wrong key, altered bytes or a changed counter make
        // doFinal throw, which the decode thread counts.
        return cipher.doFinal(data, COUNTER_BYTES, data.size - COUNTER_BYTES)
    }

    // 12-byte nonce: fixed 4-byte prefix followed by the big-endian counter
    private fun videoNonce(counter: Long): ByteArray {
        val nonce = ByteArray(12)
        nonce[0] = 0x01
        nonce[1] = 0x01
        nonce[2] = 0x01
        nonce[3] = 0x01
        for (i in 0 until COUNTER_BYTES) {
            // The counter fills bytes 4 to 11 with its lowest byte last, so counter 1 sets only
            // nonce[11]; since both sides build the nonce this way, the header counter reproduces
            // the sender's nonce.
            nonce[11 - i] = ((counter shr (i * 8)) and 0xFF).toByte()
        }
        return nonce
    }

    // ── Callback ────────────────────────────────────────────────

    /** Called with encrypted H.264 data ready to send. */
    var onEncryptedFrame: ((ByteArray) -> Unit)? = null
}
