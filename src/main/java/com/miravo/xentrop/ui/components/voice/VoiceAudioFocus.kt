package com.miravo.xentrop.ui.components.voice

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log

/** Voice recording / playback audio-focus helpers. */
private const val TAG = "VoiceAudioFocus"

/**
 * Audio focus for voice-note playback: transient focus for speech on the media stream, so other
 * players pause (or duck) while a note plays. [listener] receives the focus changes. [abandon] is
 * safe to call when focus was never requested.
 */
class PlaybackAudioFocusHandle(
    private val audioManager: AudioManager,
    private val listener: AudioManager.OnAudioFocusChangeListener,
) {
    private val focusRequest: AudioFocusRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener(listener)
            .build()

    /** Returns the AudioManager result, e.g. [AudioManager.AUDIOFOCUS_REQUEST_GRANTED]. */
    fun request(): Int = audioManager.requestAudioFocus(focusRequest)

    fun abandon() {
        try {
            audioManager.abandonAudioFocusRequest(focusRequest)
        } catch (e: Exception) {
            Log.w(TAG, "Abandon playback focus failed", e)
        }
    }
}

/**
 * Exclusive transient focus while recording a voice note, so nothing else plays into the
 * microphone. [abandon] may be called more than once and without a prior [request].
 */
class RecordingAudioFocusHandle(
    private val audioManager: AudioManager,
) {
    private val focusRequest: AudioFocusRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()

    fun request(): Int = audioManager.requestAudioFocus(focusRequest)

    fun abandon() {
        try {
            audioManager.abandonAudioFocusRequest(focusRequest)
        } catch (e: Exception) {
            Log.w(TAG, "Abandon recording focus failed", e)
        }
    }
}
