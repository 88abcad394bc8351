/*
 * Bridges native call handling to JavaScript. Each module instance created for a React context
 * stores that context in a shared static slot. The companion's emit functions can be called from
 * services and activities without a module reference, and they post events through that context to
 * RCTDeviceEventEmitter. On the incoming-call path a missing or inactive context throws to the
 * caller, while the expiry path catches it and logs it. The two listener methods exist only so
 * that JS subscription calls have a target.
 */
package com.talnovex.android

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Sends incoming-call events to JavaScript: the in-app incoming call (CustomFcmMessageService,
 * app in the foreground) and the expiry of a ringing call (IncomingCallActivity).
 */
class IncomingCallNotificationModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "IncomingCallNotifModule"
        const val EVENT_INCOMING_CALL = "onIncomingCall"
        const val EVENT_CALL_EXPIRED = "onCallExpired"

        /**
         * Volatile because it is written on the thread that builds the module and read from
         * whatever thread raises an event; a later context replaces the earlier one.
         */
        @Volatile
        private var reactContextRef: ReactApplicationContext? = null

        /**
         * Throws when no React context is live, so that the caller falls back to the notification.
         */
        fun emitIncomingCallEvent(
            callSessionId: String,
            callerName: String,
            callerImage: String?,
            callerId: String,
            chatId: String?,
            isVoiceCall: Boolean,
            channelName: String,
            token: String,
            expiryTime: Long,
            timeOut: Int,
            userZuid: Long,
            userUid: String
        ) {
            val params = Arguments.createMap().apply {
                putString("callSessionId", callSessionId)
                putString("callerName", callerName)
                putString("callerImage", callerImage)
                putString("callerId", callerId)
                putString("chatId", chatId)
                putBoolean("isVoiceCall", isVoiceCall)
                putString("channelName", channelName)
                putString("token", token)
                // Longs travel as doubles because JS numbers are doubles; values up to 2^53 (about
                // 9.0e15) arrive exactly, and larger ones lose their low digits.
                putDouble("expiryTime", expiryTime.toDouble())
                putInt("timeOut", timeOut)
                putDouble("userZuid", userZuid.toDouble())
                putString("userUid", userUid)
            }
            emit(EVENT_INCOMING_CALL, params)
        }

        /**
         * Called from the call screen's expiry timer: a missing React context is only logged.
         */
        fun emitCallExpiredEvent(calleeId: String?) {
            try {
                emit(EVENT_CALL_EXPIRED, Arguments.createMap().apply { putString("calleeId", calleeId) })
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Failed to emit $EVENT_CALL_EXPIRED: ${e.message}")
            }
        }

        private fun emit(event: String, params: WritableMap) {
            // A context kept from a torn-down React instance still sits in the slot, so the code
            // checks hasActiveReactInstance and not just null.
            val context = reactContextRef?.takeIf { it.hasActiveReactInstance() }
                ?: throw IllegalStateException("React context not available")
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, params)
            LogInstrumentation.d(TAG, "Emitted $event")
        }
    }

    init {
        reactContextRef = reactContext
    }

    override fun getName(): String = "IncomingCallNotificationModule"

    /**
     * These do nothing: JS NativeEventEmitter calls them when subscribing and unsubscribing, and
     * events go out through the device emitter either way.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
