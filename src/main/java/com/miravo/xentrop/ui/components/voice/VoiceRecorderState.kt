/*
 * Records microphone audio into an AAC/MPEG-4 file in the app's private "audio" directory and
 * exposes the recording flags, elapsed time and a rolling amplitude window as Compose state. The
 * caller starts with start, calls tick periodically to refresh the duration and waveform, may
 * pause and resume, and ends with stop, which keeps the file if it is long enough, or cancel,
 * which deletes it. recorderLock guards the MediaRecorder, the output path and the timing fields.
 * The finalize methods reset UI state without taking the lock. rememberVoiceRecorderState ties one
 * instance to the composition and cancels an active recording when it leaves.
 */
package com.miravo.xentrop.ui.components.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.File

/** State holder for voice recording with amplitude sampling */
class VoiceRecorderState(
    private val context: Context,
    private val maxDurationMs: Long = DEFAULT_MAX_RECORDING_MS
) {
    var isRecording by mutableStateOf(false)
        private set

    var isPaused by mutableStateOf(false)
        private set

    var durationMs by mutableLongStateOf(0L)
        private set

    var amplitudes by mutableStateOf<List<Float>>(emptyList())
        private set

    /**
     * Always holds VOICE_AMPLITUDE_BUFFER_SIZE values, seeded with the 0.15f baseline, so tick can
     * drop the first value and append one without checking the size.
     */
    private val amplitudeDeque = ArrayDeque<Float>()
    private val recorderLock = Any()
    private var recorder: MediaRecorder? = null
    /**
     * Set only after MediaRecorder.start returned, so cleanup calls stop only on a pipeline that
     * actually started and otherwise just releases.
     */
    private var mediaPipelineStarted = false
    private var outputPath: String? = null
    /**
     * Moved forward on resume so that the current time minus startTime leaves out the time spent
     * paused.
     */
    private var startTime = 0L
    private var pausedDuration = 0L

    init {
        amplitudes = List(VOICE_AMPLITUDE_BUFFER_SIZE) { 0.15f }
        repeat(VOICE_AMPLITUDE_BUFFER_SIZE) { amplitudeDeque.addLast(0.15f) }
    }

    private fun resetAmplitudeDeque() {
        amplitudeDeque.clear()
        repeat(VOICE_AMPLITUDE_BUFFER_SIZE) { amplitudeDeque.addLast(0.15f) }
        amplitudes = amplitudeDeque.toList()
    }

    /** Start recording. Returns true on success, false if storage is insufficient or start failed. */
    fun start(): Boolean =
        synchronized(recorderLock) {
            // A second start while recording is refused, so an active recorder is never replaced.
            if (isRecording) return false
            if (!hasEnoughStorageForRecording()) {
                Log.e(TAG, "Insufficient storage to start recording")
                // Clears any leftover recorder or partial file before reporting failure.
                cancelInternal()
                finalizeCancelUiState()
                return false
            }
            try {
                val recordingsDir = File(context.filesDir, "audio")
                recordingsDir.mkdirs()

                val outputFile = File(recordingsDir, "voice_${System.currentTimeMillis()}.m4a")
                outputPath = outputFile.absolutePath

                recorder =
                    createRecorder().apply {
                        setAudioSource(MediaRecorder.AudioSource.MIC)
                        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        setAudioEncodingBitRate(128_000)
                        setAudioSamplingRate(44_100)
                        setOutputFile(outputFile.absolutePath)
                        prepare()
                        start()
                    }
                // If prepare or start threw, this stays false and the catch block's cleanup only
                // releases the recorder.
                mediaPipelineStarted = true

                startTime = System.currentTimeMillis()
                pausedDuration = 0L
                isRecording = true
                isPaused = false
                durationMs = 0L
                resetAmplitudeDeque()

                Log.d(TAG, "Recording started: ${outputFile.absolutePath}")
                return true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start recording", e)
                cancelInternal()
                finalizeCancelUiState()
                return false
            }
        }

    /**
     * Stop recording and return resource path. May return null if too short; in that case deletes
     * the temp file.
     */
    fun stop(): Pair<String, Long>? =
        synchronized(recorderLock) {
            if (!isRecording) return null
            isRecording = false
            isPaused = false

            val recorder = this.recorder
            if (recorder != null) {
                if (mediaPipelineStarted) {
                    try {
                        recorder.stop()
                    } catch (_: Exception) {}
                }
                try {
                    recorder.release()
                } catch (_: Exception) {}
            }
            this.recorder = null
            mediaPipelineStarted = false

            val path = outputPath
            // This is the value from the last tick, not a fresh measurement; if tick never ran it
            // is 0 and the clip is treated as too short.
            val duration = durationMs
            val tooShort = !isVoiceRecordingLongEnough(duration)

            if (path != null && !tooShort && File(path).exists()) {
                Log.d(TAG, "Recording complete: ${duration}ms")
                // Clearing the path hands the file to the caller, so a later cancelInternal cannot
                // delete it.
                outputPath = null
                return path to duration
            }

            Log.d(TAG, "Recording too short: ${duration}ms")
            // Reached when the clip is too short, the path is missing or the file is absent; any
            // file left on disk is removed.
            path?.let { runCatching { File(it).delete() } }
            outputPath = null
            return null
        }

    /** Sync reset of UI flags after [stop]. */
    fun finalizeStopUiState() {
        isRecording = false
        isPaused = false
    }

    /** Release mic/pipeline and delete partial file. Safe on any thread. */
    fun cancelInternal() {
        synchronized(recorderLock) {
            recorder?.let { rec ->
                if (mediaPipelineStarted) {
                    try {
                        rec.stop()
                    } catch (_: Exception) {}
                }
                try {
                    rec.release()
                } catch (_: Exception) {}
            }
            recorder = null
            mediaPipelineStarted = false

            // Also removes the partial file, so a cancelled recording never leaves audio behind.
            outputPath?.let { runCatching { File(it).delete() } }
            outputPath = null
        }
    }

    /** Sync reset after [cancelInternal] (UI flags + amplitudes). */
    fun finalizeCancelUiState() {
        isRecording = false
        isPaused = false
        durationMs = 0L
        pausedDuration = 0L
        resetAmplitudeDeque()
    }

    fun cancel() {
        Log.d(TAG, "Recording cancelled")
        cancelInternal()
        // Reset UI state right away on the main thread, otherwise post it to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finalizeCancelUiState()
        } else {
            Handler(Looper.getMainLooper()).post { finalizeCancelUiState() }
        }
    }

    fun pause() =
        synchronized(recorderLock) {
            if (isRecording && !isPaused) {
                try {
                    recorder?.pause()
                    // Snapshots the duration from the last tick so resume can continue counting
                    // from this value.
                    pausedDuration = durationMs
                    isPaused = true
                    Log.d(TAG, "Recording paused at ${pausedDuration}ms")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to pause recording", e)
                }
            }
            Unit
        }

    fun resume() =
        synchronized(recorderLock) {
            if (isRecording && isPaused) {
                try {
                    recorder?.resume()
                    // Example: paused at 4000 ms and resumed at time T gives startTime = T - 4000,
                    // so a tick 1000 ms later reports 5000 ms.
                    startTime = System.currentTimeMillis() - pausedDuration
                    isPaused = false
                    Log.d(TAG, "Recording resumed")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to resume recording", e)
                }
            }
            Unit
        }

    fun shouldAutoStopForMaxDuration(): Boolean =
        synchronized(recorderLock) {
            // A maxDurationMs of zero or less turns the auto-stop check off.
            maxDurationMs > 0L && isRecording && !isPaused && durationMs >= maxDurationMs
        }

    fun tick() {
        synchronized(recorderLock) {
            // Skipped while paused, which keeps durationMs frozen at the paused value.
            if (!isRecording || isPaused || recorder == null) return

            durationMs = System.currentTimeMillis() - startTime

            // Any failure reading maxAmplitude counts as silence.
            val maxAmp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
            // Maps the amplitude into 0.15 to 0.95. For example, 16384 gives 0.15 + 0.5 × 0.8 =
            // 0.55, and 32767 gives 0.95.
            val normalized =
                if (maxAmp > 0) {
                    (0.15f + ((maxAmp / 32767f).coerceIn(0f, 1f) * 0.8f))
                } else {
                    0.15f
                }

            amplitudeDeque.removeFirst()
            amplitudeDeque.addLast(normalized)
            amplitudes = amplitudeDeque.toList()
        }
    }

    private fun minFreeBytesForRecording(): Long {
        // Example with the 30-minute default: 1800 s × 16000 × 5 = 144,000,000, and a quarter of
        // that is 36,000,000. That is below the 64 MiB floor of 67,108,864, so the floor is used.
        // Durations are counted as at least 60 s.
        val secondsGuess = (maxDurationMs / 1000L).coerceAtLeast(60L)
        val estimatedCap = secondsGuess * BYTES_PER_SEC_AAC_128KBPS * 5L
        return maxOf(MIN_FREE_BYTES_FLOOR, estimatedCap / 4L)
    }

    private fun hasEnoughStorageForRecording(): Boolean =
        runCatching {
            StatFs(context.filesDir.path).availableBytes >= minFreeBytesForRecording()
        }.getOrElse { e ->
            Log.w(TAG, "Could not check free space", e)
            // If free space cannot be read, recording is allowed rather than blocked.
            true
        }

    private fun createRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }
}

private const val TAG = "VoiceRecorder"

/**
 * Thirty minutes in milliseconds.
 */
private const val DEFAULT_MAX_RECORDING_MS = 30L * 60L * 1000L
private const val MIN_FREE_BYTES_FLOOR = 64L * 1024L * 1024L
/**
 * 128 kbps divided by 8 bits per byte.
 */
private const val BYTES_PER_SEC_AAC_128KBPS = 16_000L

/** Minimum recording duration accepted by [VoiceRecorderState.stop]. */
const val MIN_VOICE_RECORDING_MS = 500L

/**
 * Number of bars in the waveform window, shared by the seed, the reset and tick.
 */
const val VOICE_AMPLITUDE_BUFFER_SIZE = 30

fun isVoiceRecordingLongEnough(durationMs: Long): Boolean = durationMs >= MIN_VOICE_RECORDING_MS

@Composable
fun rememberVoiceRecorderState(
    maxDurationMs: Long = DEFAULT_MAX_RECORDING_MS
): VoiceRecorderState {
    val context = LocalContext.current
    // A new maxDurationMs creates a new instance. DisposableEffect(state) then disposes the old
    // one, which cancels it if it was recording.
    val state = remember(maxDurationMs) { VoiceRecorderState(context, maxDurationMs) }
    DisposableEffect(state) {
        onDispose {
            // Only an active recording is cancelled, so a file already returned by stop is not
            // deleted.
            if (state.isRecording) {
                state.cancel()
            }
        }
    }
    return state
}
