package com.talnovex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Broadcast receiver to receive INSTALL_REFERRER broadcasts.
 * Emits the referrer to React Native if the context is available,
 * otherwise stores it in SharedPreferences for later processing.
 */
@Instrumented
class InstallReferrerReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "InstallReferrerReceiver"
        const val ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER"
        const val EVENT_INSTALL_REFERRER_RECEIVED = "InstallReferrerReceived"
    }

    override fun onReceive(context: Context, intent: Intent) {
        LogInstrumentation.d(TAG, "onReceive called with action: ${intent.action}")

        if (intent.action == ACTION_INSTALL_REFERRER) {
            val referrer = intent.getStringExtra("referrer")
            LogInstrumentation.d(TAG, "✅ Received INSTALL_REFERRER broadcast: $referrer")

            if (referrer != null && referrer.isNotEmpty()) {
                // Send the referrer to React Native if context is available
                sendReferrerToReactNative(context, referrer)

                // Log the referrer value for debugging
                LogInstrumentation.d(TAG, "Referrer value: $referrer")
            } else {
                LogInstrumentation.w(TAG, "INSTALL_REFERRER broadcast received but referrer is null or empty")
            }
        }
    }

    /**
     * Sends the referrer to React Native by emitting an event through the React bridge.
     * If the React context is not available or emitting fails, the referrer is stored
     * in SharedPreferences for later processing.
     */
    private fun sendReferrerToReactNative(context: Context, referrer: String) {
        try {
            // Get the React Application context from MainApplication
            val application = context.applicationContext as? MainApplication
            val reactContext = application?.reactNativeHost?.reactInstanceManager?.currentReactContext

            if (reactContext != null) {
                try {
                    val params = Arguments.createMap().apply {
                        putString("referrer", referrer)
                    }

                    reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(EVENT_INSTALL_REFERRER_RECEIVED, params)

                    LogInstrumentation.d(TAG, "✅ Sent referrer to React Native: $referrer")
                    return
                } catch (e: Exception) {
                    LogInstrumentation.e(TAG, "Error emitting event to React Native", e)
                }
            }
            LogInstrumentation.w(TAG, "React Native context not available, storing referrer for later processing")
            storeReferrerForLater(context, referrer)
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error sending referrer to React Native", e)
            // Store the referrer for later processing
            storeReferrerForLater(context, referrer)
        }
    }

    /**
     * Stores the referrer in SharedPreferences to be processed later
     * when React Native context becomes available.
     */
    private fun storeReferrerForLater(context: Context, referrer: String) {
        try {
            val sharedPref = context.getSharedPreferences("InstallReferrerPrefs", Context.MODE_PRIVATE)
            sharedPref.edit().putString("pending_referrer", referrer).apply()
            LogInstrumentation.d(TAG, "Stored referrer in SharedPreferences for later processing: $referrer")
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error storing referrer", e)
        }
    }
}
