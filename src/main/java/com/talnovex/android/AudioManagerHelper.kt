package com.talnovex.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Audio focus and phone-call watching for AudioPlayerModule and VoiceRecorderModule. Requesting
 * focus pauses other apps' media. When focus is taken away, or a phone call rings or is answered,
 * JS gets "pauseAudioMessage"; when transiently lost focus comes back it gets "playAudioMessage".
 * Playback itself changes only when JS calls the module back.
 */
@Suppress("DEPRECATION")
class AudioManagerHelper(private val reactContext: ReactApplicationContext) {

    companion object {
        private const val TAG = "AudioManagerHelper"
    }

    private val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusRequest: AudioFocusRequest? = null
    private var phoneStateListener: PhoneStateListener? = null
    private var pausedByTransientLoss = false

    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                pausedByTransientLoss = false
                sendEvent("pauseAudioMessage")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                pausedByTransientLoss = true
                sendEvent("pauseAudioMessage")
            }
            AudioManager.AUDIOFOCUS_GAIN -> if (pausedByTransientLoss) {
                pausedByTransientLoss = false
                sendEvent("playAudioMessage")
            }
        }
    }

    /** Returns true when focus is granted at once. */
    fun requestAudioFocus(): Boolean {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()
            focusRequest = request
            audioManager.requestAudioFocus(request)
        } else {
            audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun abandonAudioFocus() {
        pausedByTransientLoss = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            focusRequest = null
        } else {
            audioManager.abandonAudioFocus(focusChangeListener)
        }
    }

    /**
     * Watches the phone's call state; needs READ_PHONE_STATE on API 31+, without which the
     * SecurityException is logged and calls are not watched.
     */
    fun registerPhoneStateListener() {
        if (phoneStateListener != null) return
        try {
            val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val listener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        sendEvent("pauseAudioMessage")
                    }
                }
            }
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            phoneStateListener = listener
        } catch (e: Exception) {
            AstroLog.w(TAG, "Phone state listener not registered: ${e.message}")
        }
    }

    /** Gives up focus and stops watching calls. */
    fun cleanup() {
        abandonAudioFocus()
        phoneStateListener?.let {
            val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE)
        }
        phoneStateListener = null
    }

    private fun sendEvent(eventName: String) {
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, null)
        } catch (e: Exception) {
            AstroLog.e(TAG, "Could not send $eventName", e)
        }
    }
}
