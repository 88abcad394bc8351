package com.talnovex.android

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * React Native module "InstallReferrer": hands JS the referrer that InstallReferrerReceiver stored
 * while no React context was live, and clears it so it is processed once. A referrer that arrives
 * while JS runs comes as the InstallReferrerReceived event instead.
 */
@Instrumented
class InstallReferrerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "InstallReferrerModule"
        const val PREFS_NAME = "InstallReferrerPrefs"
        const val KEY_PENDING_REFERRER = "pending_referrer"
    }

    override fun getName(): String = "InstallReferrer"

    /** Resolves the stored referrer, or null when none is pending. */
    @ReactMethod
    fun getPendingReferrer(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val referrer = prefs.getString(KEY_PENDING_REFERRER, null)
            if (referrer != null) {
                prefs.edit().remove(KEY_PENDING_REFERRER).apply()
                LogInstrumentation.d(TAG, "Handed pending referrer to JS: $referrer")
            }
            promise.resolve(referrer)
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error reading pending referrer", e)
            promise.reject("REFERRER_ERROR", e.message, e)
        }
    }
}
