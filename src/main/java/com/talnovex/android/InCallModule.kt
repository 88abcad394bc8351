package com.talnovex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The single source of truth for the call in progress: its state, the "call ends in" countdown,
 * the audio route and mute state. Native screens (IncomingCallActivity) and JS read and write it;
 * observers hear state changes and timer ticks.
 */
class InCallModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /** Ticks of the countdown, each with the seconds left. */
    interface TimeUpdateObserver {
        fun onTimeUpdate(remainingSeconds: Int)
    }

    companion object {
        private const val TAG = "InCallModule"

        /** A change of the call state, with the state before it. */
        interface CallStateObserver {
            fun onCallStateChanged(state: CallState?, previousState: CallState?)
        }

        @Volatile private var moduleInstance: InCallModule? = null
        @Volatile private var callState: CallState? = null
        @Volatile private var remainingTime: Int? = null
        @Volatile private var audioRoute: String? = null
        @Volatile private var muted = false
        @Volatile private var activeChatAstroId: String? = null
        private val callStateObservers = CopyOnWriteArrayList<CallStateObserver>()
        private val timeObservers = CopyOnWriteArrayList<TimeUpdateObserver>()
        private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
        private val tick = object : Runnable {
            override fun run() {
                val left = (remainingTime ?: 0) - 1
                updateRemainingTime(left)
                if (left > 0) timerHandler.postDelayed(this, 1000)
            }
        }

        fun addCallStateObserver(observer: CallStateObserver) {
            callStateObservers.addIfAbsent(observer)
        }

        fun removeCallStateObserver(observer: CallStateObserver) {
            callStateObservers.remove(observer)
        }

        fun addTimeUpdateObserver(observer: TimeUpdateObserver) {
            timeObservers.addIfAbsent(observer)
        }

        fun removeTimeUpdateObserver(observer: TimeUpdateObserver) {
            timeObservers.remove(observer)
        }

        fun getCurrentCallState(): CallState? = callState

        /** Observers hear only real changes; ENDED also stops the countdown. A null state is a call
         * gone without ENDED. */
        fun updateCallState(state: CallState?) {
            val previous = callState
            callState = state
            if (state == CallState.ENDED) timerHandler.removeCallbacks(tick)
            if (previous == state) return
            AstroLog.d(TAG, "Call state $previous -> $state")
            callStateObservers.forEach { it.onCallStateChanged(state, previous) }
        }

        fun hasActiveCall(): Boolean = callState == CallState.RINGING || callState == CallState.ONGOING

        /** True when JS has said that the user's open chat is with this astrologer. */
        fun isUserInActiveChat(astroId: String?): Boolean =
            astroId != null && astroId == activeChatAstroId

        fun getCallStatusForCleverTap(): Any = callState?.name ?: "NO_CALL"

        fun getCurrentRemainingTime(): Int? = remainingTime

        /** Counts down once a second from [totalSeconds] to 0, replacing a running countdown. */
        fun startCountdownTimer(totalSeconds: Int) {
            timerHandler.removeCallbacks(tick)
            updateRemainingTime(totalSeconds)
            if (totalSeconds > 0) timerHandler.postDelayed(tick, 1000)
        }

        fun updateRemainingTime(seconds: Int) {
            remainingTime = seconds
            timeObservers.forEach { it.onTimeUpdate(seconds) }
        }

        fun getCurrentAudioRoute(): String? = audioRoute

        fun updateAudioRouteState(route: String) {
            audioRoute = route
        }

        fun getIsMuted(): Boolean = muted

        fun updateMuteState(isMuted: Boolean) {
            muted = isMuted
        }

        /** For the RN in-app banner; throws when JS is not running, so callers show native UI. */
        fun emitIncomingCall(params: WritableMap) {
            val module = moduleInstance ?: throw IllegalStateException("React Native is not running")
            module.sendEvent("INCOMING_CALL", params)
        }

        fun emitChatWindowCallMinimizedBannerClicked(source: String) {
            val module = moduleInstance
            if (module == null) {
                AstroLog.w(TAG, "Cannot emit banner click: React Native is not running")
                return
            }
            module.sendEvent("CHAT_WINDOW_CALL_MINIMIZED_BANNER_CLICKED", Arguments.createMap().apply {
                putString("source", source)
            })
        }
    }

    /** Keeps the route and mute state in step with what AgoraCallService reports. */
    private val callStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.talnovex.android.AUDIO_ROUTE_CHANGED" -> intent.getStringExtra("route")?.let {
                    updateAudioRouteState(it)
                    IncomingCallActivity.updateAudioRouteState(it)
                }
                "com.talnovex.android.MUTE_STATE_CHANGED" -> {
                    val isMuted = intent.getBooleanExtra("isMuted", false)
                    updateMuteState(isMuted)
                    IncomingCallActivity.updateMuteState(isMuted)
                }
            }
        }
    }

    init {
        moduleInstance = this
        val filter = IntentFilter().apply {
            addAction("com.talnovex.android.AUDIO_ROUTE_CHANGED")
            addAction("com.talnovex.android.MUTE_STATE_CHANGED")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(callStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(reactContext, callStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun getName(): String = "InCallModule"

    private fun sendEvent(eventName: String, params: WritableMap) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @ReactMethod
    fun getCurrentCallState(promise: Promise) = promise.resolve(callState?.name)

    @ReactMethod
    fun getCurrentRemainingTime(promise: Promise) = promise.resolve(remainingTime)

    @ReactMethod
    fun getCurrentAudioRoute(promise: Promise) = promise.resolve(audioRoute)

    @ReactMethod
    fun getIsMuted(promise: Promise) = promise.resolve(muted)

    @ReactMethod
    fun hasActiveCall(promise: Promise) = promise.resolve(Companion.hasActiveCall())

    /** The call screen applies the state on its thread; without one the state is stored here. */
    @ReactMethod
    fun updateCallState(state: String, promise: Promise) {
        try {
            val newState = CallState.valueOf(state)
            if (!IncomingCallActivity.updateCallState(newState)) updateCallState(newState)
            promise.resolve(true)
        } catch (e: IllegalArgumentException) {
            promise.reject("INVALID_CALL_STATE", "Unknown call state: $state", e)
        }
    }

    @ReactMethod
    fun updateMuteState(isMuted: Boolean) {
        Companion.updateMuteState(isMuted)
        IncomingCallActivity.updateMuteState(isMuted)
    }

    @ReactMethod
    fun updateAudioRouteState(route: String) {
        Companion.updateAudioRouteState(route)
        IncomingCallActivity.updateAudioRouteState(route)
    }

    @ReactMethod
    fun updateCallEndsInSeconds(seconds: Int) = IncomingCallActivity.updateCallEndsInSeconds(seconds)

    @ReactMethod
    fun transitionToOngoing(notificationData: String) = IncomingCallActivity.transitionToOngoing(notificationData)

    @ReactMethod
    fun setUnreadChatCount(count: Int) {
        IncomingCallActivity.currentInstance?.get()?.let { it.runOnUiThread { it.setUnreadChatCount(count) } }
    }

    /** The astrologer whose chat the user has open (null when none). */
    @ReactMethod
    fun setActiveChat(astroId: String?) {
        activeChatAstroId = astroId
    }

    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    override fun invalidate() {
        super.invalidate()
        if (moduleInstance === this) moduleInstance = null
        try {
            reactContext.unregisterReceiver(callStateReceiver)
        } catch (e: Exception) {
            AstroLog.e(TAG, "Failed to unregister call state receiver", e)
        }
    }
}
