package com.talnovex.android

import android.content.Context
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.clevertap.android.sdk.CleverTapAPI

/**
 * Helper class for CleverTap analytics tracking
 */
@Instrumented
object CleverTapHelper {

    private const val TAG = "CleverTapHelper"

    /**
     * Get the source of the app (OUR_APP if in foreground, OTHER_APP if in background)
     */
    fun getSource(): String {
        // Evaluated on every call, so the source reflects foreground state when the event is
        // tracked.
        return if (MainApplication.isAppInForeground) {
            "OUR_APP"
        } else {
            "OTHER_APP"
        }
    }

    /**
     * Track an analytics event with custom properties
     * 
     * @param context Context used to obtain the CleverTap instance
     * @param eventName Name of the event to track
     * @param properties Map of key-value properties to send with the event
     */
    fun trackEvent(context: Context, eventName: String, properties: Map<String, Any>) {
        // Any exception is logged and swallowed so tracking never throws to the caller; the event
        // is then lost.
        try {
            val cleverTapInstance = CleverTapAPI.getDefaultInstance(context)
            // A null from getDefaultInstance drops the event with a warning; nothing is queued for retry.
            if (cleverTapInstance != null) {
                cleverTapInstance.pushEvent(eventName, properties)
                LogInstrumentation.d(TAG, "✅ Tracked event: $eventName with properties: $properties")
            } else {
                LogInstrumentation.w(TAG, "⚠️ CleverTap instance is null, cannot track event: $eventName")
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "❌ Failed to track event: $eventName - ${e.message}", e)
        }
    }
}
