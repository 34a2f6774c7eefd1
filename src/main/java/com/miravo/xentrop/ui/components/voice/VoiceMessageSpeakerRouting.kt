package com.miravo.xentrop.ui.components.voice

import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Output route for voice notes: the loudspeaker, unless headphones (wired, USB or Bluetooth) are
 * connected, in which case the note goes to them through the communication route. The route that
 * a voice note switched to is remembered, so only that route is undone when playback ends.
 */
object VoiceMessageSpeakerRouting {
    @Volatile
    private var voiceOwnsCommunicationRoute = false

    private val headsetTypes = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
    )

    fun isSpeakerOn(audioManager: AudioManager): Boolean {
        val headset = runCatching {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in headsetTypes }
        }.getOrDefault(false)
        // Leaving the loudspeaker puts the player on the communication route; remember that,
        // unless something else already holds the communication mode.
        if (headset && runCatching { audioManager.mode }.getOrNull() != AudioManager.MODE_IN_COMMUNICATION) {
            voiceOwnsCommunicationRoute = true
        }
        return !headset
    }

    /** Puts the audio mode back to normal if a voice note had moved it to the communication route. */
    fun releaseIfVoiceOwnedSpeakerRoute(audioManager: AudioManager) {
        if (!voiceOwnsCommunicationRoute) return
        voiceOwnsCommunicationRoute = false
        try {
            if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.mode = AudioManager.MODE_NORMAL
            }
        } catch (_: Exception) {
        }
    }
}
