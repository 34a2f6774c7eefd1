package com.miravo.xentrop.service.call

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telecom.CallAudioState
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Routes call audio: communication mode while a call runs, and the output device the user chose
 * (speaker) or the best private one present (Bluetooth, then a wired headset, then the earpiece).
 */
class CallAudioRouter(private val context: Context) {

    enum class AudioDevice { EARPIECE, SPEAKER, WIRED_HEADSET, BLUETOOTH }

    companion object {
        private const val TAG = "CallAudioRouter"
    }

    private val audioManager: AudioManager? =
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private val _device = MutableStateFlow(AudioDevice.EARPIECE)
    val device: StateFlow<AudioDevice> = _device.asStateFlow()

    @Volatile private var active = false
    @Volatile private var speakerRequested = false

    fun start(speakerOn: Boolean) {
        active = true
        speakerRequested = speakerOn
        apply()
    }

    fun setSpeakerOn(on: Boolean) {
        speakerRequested = on
        if (active) apply() else _device.value = if (on) AudioDevice.SPEAKER else AudioDevice.EARPIECE
    }

    /** Applies the route again, e.g. after another app took the audio mode. */
    fun reapply() {
        if (active) apply()
    }

    /** Telecom owns the route of a self-managed call once it reports one. */
    fun onTelecomAudioState(state: CallAudioState) {
        speakerRequested = state.route == CallAudioState.ROUTE_SPEAKER
        _device.value = when (state.route) {
            CallAudioState.ROUTE_SPEAKER -> AudioDevice.SPEAKER
            CallAudioState.ROUTE_BLUETOOTH -> AudioDevice.BLUETOOTH
            CallAudioState.ROUTE_WIRED_HEADSET -> AudioDevice.WIRED_HEADSET
            else -> AudioDevice.EARPIECE
        }
    }

    fun stop() {
        if (!active) return
        active = false
        speakerRequested = false
        val am = audioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
            am.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            Log.w(TAG, "Audio route reset failed: ${e.message}")
        }
        _device.value = AudioDevice.EARPIECE
    }

    private fun apply() {
        val am = audioManager ?: return
        try {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = am.availableCommunicationDevices
                val chosen = if (speakerRequested) {
                    devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                } else {
                    devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                        ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                        ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                }
                if (chosen != null) am.setCommunicationDevice(chosen) else am.clearCommunicationDevice()
                _device.value = chosen?.let { toAudioDevice(it.type) }
                    ?: if (speakerRequested) AudioDevice.SPEAKER else AudioDevice.EARPIECE
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = speakerRequested
                _device.value = if (speakerRequested) AudioDevice.SPEAKER else AudioDevice.EARPIECE
            }
        } catch (e: Exception) {
            Log.w(TAG, "Audio route apply failed: ${e.message}")
        }
    }

    private fun toAudioDevice(type: Int): AudioDevice = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.SPEAKER
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> AudioDevice.BLUETOOTH
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET -> AudioDevice.WIRED_HEADSET
        else -> AudioDevice.EARPIECE
    }
}
