/*
 * Lets JavaScript check and request the full-screen intent permission on Android 14 (API 34) and
 * later. Below API 34, every method treats the permission as granted without asking the system.
 * From API 34, the methods read NotificationManager.canUseFullScreenIntent or open the matching
 * settings screen. Each method settles its promise once and rejects with code ERROR if an
 * exception is thrown. Nothing is cached, so callers must query again after the user returns from
 * settings.
 */
package com.talnovex.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * React Native module to check and request USE_FULL_SCREEN_INTENT permission (Android 14+).
 */
@Instrumented
class FullScreenIntentPermissionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "FSIPermissionModule"
    }

    override fun getName(): String = "FullScreenIntentPermission"

    /**
     * Checks if the app has permission to use full-screen intents.
     * 
     * @return true if permission is granted (Android 14+) or not required (Android < 14)
     */
    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        try {
            // Example: on API 33, canUse is true without any system call. On API 34, it is
            // whatever NotificationManager reports at this moment.
            val canUse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ (API 34+) requires explicit permission
                val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val granted = notificationManager.canUseFullScreenIntent()
                LogInstrumentation.d(TAG, "Android 14+: canUseFullScreenIntent = $granted")
                granted
            } else {
                // Android < 14: treated as granted
                LogInstrumentation.d(TAG, "Android < 14: Full-screen intent permission automatically granted")
                true
            }
            promise.resolve(canUse)
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error checking full-screen intent permission: ${e.message}", e)
            promise.reject("ERROR", "Failed to check permission: ${e.message}", e)
        }
    }

    /**
     * Opens system settings to request the full-screen intent permission.
     * Only relevant on Android 14+.
     */
    @ReactMethod
    fun requestFullScreenIntentPermission(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                LogInstrumentation.d(TAG, "Opening Settings to request full-screen intent permission")
                // The package: URI opens this app's entry on the settings screen.
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // non-activity context.
                val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.parse("package:${reactApplicationContext.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactApplicationContext.startActivity(intent)
                // True means only that the settings screen was launched, not that the user granted
                // the permission, so callers must check again with canUseFullScreenIntent.
                promise.resolve(true)
                LogInstrumentation.d(TAG, "✅ Settings opened successfully")
            } else {
                // On Android < 14 there is nothing to request
                LogInstrumentation.d(TAG, "Android < 14: No need to request permission")
                // False here means no settings screen was opened, not that the permission is
                // denied.
                promise.resolve(false)
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error opening Settings: ${e.message}", e)
            promise.reject("ERROR", "Failed to open Settings: ${e.message}", e)
        }
    }

    /**
     * Returns information about the permission status.
     */
    @ReactMethod
    fun getPermissionInfo(promise: Promise) {
        try {
            // The API 34 cutoff and the grant check match canUseFullScreenIntent, so both methods
            // report the same granted state.
            val isRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            val granted = if (isRequired) {
                val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.canUseFullScreenIntent()
            } else {
                true
            }

            // Example: on API 34 with the permission off, the map holds isRequired true, isGranted
            // false, androidVersion 34 and the release string. makeNativeMap turns it into a plain
            // JS object.
            val info = mapOf<String, Any>(
                "isRequired" to isRequired,
                "isGranted" to granted,
                "androidVersion" to Build.VERSION.SDK_INT,
                "androidVersionName" to Build.VERSION.RELEASE
            )

            LogInstrumentation.d(TAG, "Permission info: $info")
            promise.resolve(Arguments.makeNativeMap(info))
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error getting permission info: ${e.message}", e)
            promise.reject("ERROR", "Failed to get permission info: ${e.message}", e)
        }
    }
}
