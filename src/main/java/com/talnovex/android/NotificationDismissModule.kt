/*
 * Exposes notification controls to React Native JavaScript: it can cancel one posted notification
 * by numeric ID or every active notification on a given channel, and it can report whether the
 * app's notifications or a single channel are switched on. The two dismiss methods return nothing
 * to the caller. They catch every exception and only log it, so JavaScript gets no signal of
 * success or failure. The two query methods answer through a Promise: they resolve a boolean, or
 * reject with code "ERROR" if an exception is thrown. The methods share no state, and each call
 * looks up the notification service afresh.
 */
package com.talnovex.android

import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
class NotificationDismissModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The returned string is the name JavaScript uses to reach this module, so renaming it breaks
     * every JS caller.
     */
    override fun getName(): String {
        return "NotificationDismissModule"
    }

    @ReactMethod
    fun dismissNotification(notificationId: String) {
        try {
            // The ID arrives from JavaScript as text, and toIntOrNull gives null for input such as
            // "abc", "" or "3000000000" (beyond Int range). Those inputs take the error-log branch
            // instead of throwing.
            val id = notificationId.toIntOrNull()
            if (id != null) {
                val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // cancel(id) matches only a notification posted without a tag, so one posted with
                // a tag and this ID stays visible.
                notificationManager.cancel(id)
                LogInstrumentation.d("NotificationDismiss", "Notification dismissed: $id")
            } else {
                LogInstrumentation.e("NotificationDismiss", "Invalid notification ID: $notificationId")
            }
        } catch (e: Exception) {
            LogInstrumentation.e("NotificationDismiss", "Error dismissing notification: ${e.message}")
        }
    }

    @ReactMethod
    fun dismissNotificationsByChannel(channelId: String) {
        try {
            val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // activeNotifications lists only this app's notifications that are still showing.
            val activeNotifications = notificationManager.activeNotifications

            var dismissedCount = 0

            for (notification in activeNotifications) {
                // Check notification channel (Android O+)
                val isTargetChannel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channel IDs are compared exactly, and a notification with a null channel
                    // never matches. On devices below Android O nothing matches, so the loop
                    // cancels nothing there and the logged total is 0.
                    notification.notification.channelId == channelId
                } else {
                    false
                }

                if (isTargetChannel) {
                    // Cancels by the notification's tag and ID together.
                    notificationManager.cancel(notification.tag, notification.id)
                    // The count feeds only the summary log after the loop.
                    dismissedCount++
                    LogInstrumentation.d("NotificationDismiss", "Dismissed notification ID: ${notification.id} from channel: $channelId")
                }
            }

            LogInstrumentation.d("NotificationDismiss", "Total notifications dismissed from channel '$channelId': $dismissedCount")
        } catch (e: Exception) {
            LogInstrumentation.e("NotificationDismiss", "Error dismissing notifications by channel: ${e.message}")
        }
    }

    @ReactMethod
    fun areNotificationsEnabled(promise: Promise) {
        try {
            // The compat manager reads the app-wide on/off switch on any API level, unlike the
            // channel lookup, which needs Android O.
            val notificationManager = NotificationManagerCompat.from(reactApplicationContext)
            val isEnabled = notificationManager.areNotificationsEnabled()

            LogInstrumentation.d("NotificationDismiss", "Notifications enabled: $isEnabled")
            // The promise resolves a JS boolean. The reject path is reached only if the lookup
            // throws.
            promise.resolve(isEnabled)
        } catch (e: Exception) {
            LogInstrumentation.e("NotificationDismiss", "Error checking notification status: ${e.message}")
            promise.reject("ERROR", "Failed to check notification status: ${e.message}")
        }
    }

    @ReactMethod
    fun isChannelEnabled(channelId: String, promise: Promise) {
        try {
            // First check if app notifications are enabled at all
            val notificationManager = NotificationManagerCompat.from(reactApplicationContext)
            // The app-wide switch is checked before the channel, so a blocked app answers false
            // whatever its channel settings say.
            val notificationsEnabled = notificationManager.areNotificationsEnabled()
            LogInstrumentation.d("NotificationDismiss", "App notifications enabled: $notificationsEnabled")

            if (!notificationsEnabled) {
                LogInstrumentation.d("NotificationDismiss", "Channel '$channelId' disabled: app notifications are off")
                promise.resolve(false)
                // The return keeps the promise from being settled a second time further down.
                return
            }

            // Check channel status (Android O+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManagerSystem = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = notificationManagerSystem.getNotificationChannel(channelId)

                if (channel != null) {
                    // Only IMPORTANCE_NONE counts as off. A channel at any other level, including
                    // the lowest, reports true.
                    val isEnabled = channel.importance != NotificationManager.IMPORTANCE_NONE
                    LogInstrumentation.d("NotificationDismiss", "Channel '$channelId' enabled: $isEnabled, importance: ${channel.importance}")
                    promise.resolve(isEnabled)
                } else {
                    // Treat missing channel as disabled since its state can't be verified
                    LogInstrumentation.w("NotificationDismiss", "Channel '$channelId' not found")
                    // An unknown or mistyped channel ID therefore reads the same as a channel the
                    // user switched off.
                    promise.resolve(false)
                }
            } else {
                // Android versions below O don't have notification channels
                // If we reach here, app notifications are enabled, so channel is enabled
                promise.resolve(true)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("NotificationDismiss", "Error checking channel status: ${e.message}")
            // The rejection carries the exception message under the same "ERROR" code that
            // areNotificationsEnabled uses.
            promise.reject("ERROR", "Failed to check channel status: ${e.message}")
        }
    }

}
