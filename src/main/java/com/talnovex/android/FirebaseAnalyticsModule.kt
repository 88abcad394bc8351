/*
 * Exposes the device ID, the analytics app-instance ID and a user-property setter to JavaScript.
 * All of them use one FirebaseAnalytics instance obtained when the module is built. The promise
 * methods resolve with the value or reject with a fixed code. getAppInstanceIdNative gives Kotlin
 * callers the same lookup through a callback that receives null instead of an error. Each method
 * catches exceptions, so failures go to the promise, the callback or the log instead of
 * propagating.
 */
package com.talnovex.android

import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.google.firebase.analytics.FirebaseAnalytics
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@ReactModule(name = "FirebaseAnalyticsModule")
@Instrumented
class FirebaseAnalyticsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * getInstance returns the process-wide analytics instance, so this field shares state with any
     * other code that uses it.
     */
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(reactContext)

    override fun getName(): String = "FirebaseAnalyticsModule"

    /**
     * Get the serial number (ANDROID_ID) for the device.
     */
    @ReactMethod
    fun getSerialNumber(promise: Promise) {
        try {
            // On Android 8 and later, ANDROID_ID is scoped to the app signing key, user and
            // device, so it is not a hardware serial number.
            val androidId = Settings.Secure.getString(
                reactApplicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            promise.resolve(androidId)
        } catch (e: Exception) {
            promise.reject("SERIAL_NUMBER_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getAppInstanceId(promise: Promise) {
        try {
            // The task completes asynchronously and the promise is settled from a listener. The
            // catch below covers only a throw while getting the task or attaching the listeners.
            firebaseAnalytics.appInstanceId
                .addOnSuccessListener { appInstanceId ->
                    promise.resolve(appInstanceId)
                }
                .addOnFailureListener { exception ->
                    promise.reject("FIREBASE_ERROR", exception.message, exception)
                }
        } catch (e: Exception) {
            promise.reject("FIREBASE_ERROR", e.message, e)
        }
    }

    /**
     * Set Firebase user properties.
     */
    @ReactMethod
    fun setUserProperty(key: String, value: String?) {
        try {
            // Passing a null value removes the property in Firebase.
            firebaseAnalytics.setUserProperty(key, value)
        } catch (e: Exception) {
            LogInstrumentation.e("FirebaseAnalyticsModule", "Error setting user property", e)
        }
    }

    /**
     * Get app instance ID asynchronously for use in native code.
     * This calls the callback when the ID is available, or with null on failure.
     */
    fun getAppInstanceIdNative(callback: (String?) -> Unit) {
        try {
            firebaseAnalytics.appInstanceId
                .addOnSuccessListener { appInstanceId ->
                    callback(appInstanceId)
                }
                .addOnFailureListener { exception ->
                    LogInstrumentation.e("ExampleApp: FirebaseAnalyticsModule", "Failed to get app instance id", exception)
                    // Failure collapses to null, the same value a successful lookup with no ID
                    // would pass, so callers cannot tell the two apart.
                    callback(null)
                }
        } catch (e: Exception) {
            LogInstrumentation.e("ExampleApp: FirebaseAnalyticsModule", "Error getting app instance id", e)
            callback(null)
        }
    }
}
