/*
 * Decides how to surface an astrologer-online alert and suppresses repeats of the same alert.
 * showAstrologerOnlineNotification builds a key from the astrologer ID and timestamp and checks it
 * with isDuplicate. It then either emits an event to React Native, when MainApplication reports
 * the app in the foreground, or posts a system notification through postNotificationDirectly. The
 * key list is one SharedPreferences string of id:savedAt pairs. isDuplicate reads it, and
 * saveNotificationId rewrites it and prunes pairs older than ten minutes. postNotificationDirectly
 * calls ensureNotificationChannel before building, so on Android 8 and later the channel exists at
 * high importance before notify runs.
 */
package com.talnovex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Manager for astrologer online notifications
 * Handles both foreground (RN event) and background (direct notification) scenarios
 */
@Instrumented
object AstrologerOnlineNotificationManager {
  private const val TAG = "AstroOnlineNotifMgr"
  private const val PREFS_NAME = "astrologer_online_notifications"
  /**
   * The whole dedup list lives under this one key as a single string, for example
   * "7-1000:5000;9-2000:6000", with entries split by semicolons and each ID split from its save
   * time by a colon.
   */
  private const val PREFS_KEY_NOTIFICATIONS = "notification_ids"
  
  // Stored notification IDs older than this are removed when a new ID is saved
  private const val CLEANUP_THRESHOLD_MS = 10 * 60 * 1000L // 10 minutes in milliseconds

  private fun getNotificationPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }

  /**
   * Check if notification ID is already stored (shown before and not yet cleaned up)
   */
  fun isDuplicate(context: Context, notificationId: String?): Boolean {
    // A null ID is never reported as a duplicate, so the caller goes on to show the alert.
    if (notificationId == null) return false
    
    return try {
      val prefs = getNotificationPrefs(context)
      val storedIds = prefs.getString(PREFS_KEY_NOTIFICATIONS, "") ?: ""
      // An absent or empty list means nothing has been saved yet.
      if (storedIds.isEmpty()) return false
      
      val entries = storedIds.split(";")
      // Only the part before the first colon is kept, so the saved time is ignored here. An entry
      // older than ten minutes still counts as a duplicate until the next saveNotificationId call
      // prunes it. split always returns at least one element, so getOrNull(0) never yields null
      // here.
      val notificationIds = entries.mapNotNull { entry ->
        val parts = entry.split(":")
        parts.getOrNull(0)
      }
      
      // The match is on whole tokens, for example "7-1000" matches the entry "7-1000:5000" but not
      // "7-10000:5000".
      notificationIds.contains(notificationId)
    } catch (e: Exception) {
      LogInstrumentation.e(TAG, "❌ Failed to check duplicate: ${e.message}", e)
      false
    }
  }

  /**
   * Save notification ID to SharedPreferences and cleanup old IDs
   * Stores notification IDs with their timestamps (when saved) for cleanup
   * to ensure old notifications (10+ min since saved) are removed
   */
  private fun saveNotificationId(context: Context, notificationId: String) {
    try {
      val prefs = getNotificationPrefs(context)
      val now = System.currentTimeMillis()
      val storedIds = prefs.getString(PREFS_KEY_NOTIFICATIONS, "") ?: ""
      
      // Parse existing entries
      val entriesMap = mutableMapOf<String, Long>()
      var cleanedCount = 0
      
      if (storedIds.isNotEmpty()) {
        storedIds.split(";").forEach { entry ->
          val parts = entry.split(":")
          // Entries without exactly one colon, or with a non-numeric time, are skipped, and so
          // they disappear when the list is written back below.
          if (parts.size == 2) {
            val id = parts[0]
            val savedTime = parts[1].toLongOrNull() ?: return@forEach
            entriesMap[id] = savedTime
          }
        }
      }

      // Remove IDs that were saved more than 10 minutes ago
      val iterator = entriesMap.entries.iterator()
      while (iterator.hasNext()) {
        val entry = iterator.next()
        // Worked case: with now = 700000, an entry saved at 5000 is 695000 ms old, which exceeds
        // 600000, so it is removed. One saved at 200000 (age 500000) stays.
        if (now - entry.value > CLEANUP_THRESHOLD_MS) {
          // Removal must go through the iterator; calling entriesMap.remove inside this loop would
          // throw ConcurrentModificationException.
          iterator.remove()
          cleanedCount++
          val ageSeconds = (now - entry.value) / 1000
          LogInstrumentation.d(TAG, "🧹 Cleaned up old notification ID: ${entry.key} (age: ${ageSeconds}s)")
        }
      }
      
      if (cleanedCount > 0) {
        LogInstrumentation.d(TAG, "✅ Total cleaned up: $cleanedCount old notification IDs")
      }
      
      // Add new notification ID with current timestamp
      entriesMap[notificationId] = now
      LogInstrumentation.d(TAG, "💾 Saved new notification ID: $notificationId")
      
      // Serialize back: key1:timestamp1;key2:timestamp2;...
      val serialized = entriesMap.entries.joinToString(";") { "${it.key}:${it.value}" }
      
      // apply() updates the in-memory preferences at once and writes to disk in the background, so
      // a later isDuplicate call in this process already sees the new ID. Saving an ID that is
      // already present only refreshes its time, so each ID appears once.
      prefs.edit().putString(PREFS_KEY_NOTIFICATIONS, serialized).apply()
      LogInstrumentation.d(TAG, "📊 Total active notification IDs: ${entriesMap.size}")
    } catch (e: Exception) {
      // Failures are only logged; the caller's show or emit result is unaffected and the old list
      // stays in place.
      LogInstrumentation.e(TAG, "❌ Failed to save notification ID: ${e.message}", e)
    }
  }

  /**
   * Show astrologer online notification
   * 
   * @param context Application context
   * @param astrologerId Astrologer ID
   * @param name Astrologer name
   * @param image Astrologer image URL (optional)
   * @param subTitle Notification subtitle
   * @param ctaText CTA button text
   * @param timestamp Timestamp for deduplication
   * @param source Caller source, for logging
   * @return true if notification was shown, false if skipped (duplicate or other reason)
   */
  fun showAstrologerOnlineNotification(
    context: Context,
    astrologerId: String,
    name: String,
    image: String?,
    subTitle: String,
    ctaText: String,
    timestamp: Long,
    source: String
  ): Boolean {
    LogInstrumentation.d(TAG, "========================================")
    LogInstrumentation.d(TAG, "showAstrologerOnlineNotification called")
    LogInstrumentation.d(TAG, "Source: $source")
    LogInstrumentation.d(TAG, "Astrologer: $name")
    LogInstrumentation.d(TAG, "AstroId: $astrologerId")
    LogInstrumentation.d(TAG, "========================================")

    // Generate notification ID for deduplication
    val notificationId = "$astrologerId-$timestamp"
    // The key joins ID and timestamp with a dash, for example astrologerId "7" and timestamp 1000
    // give "7-1000". The same astrologer with a different timestamp is treated as a new alert.
    LogInstrumentation.d(TAG, "Notification ID: $notificationId")

    // Check for duplicates
    if (isDuplicate(context, notificationId)) {
      LogInstrumentation.w(TAG, "⚠️ Duplicate notification detected! Ignoring...")
      LogInstrumentation.w(TAG, "NotificationId: $notificationId already shown")
      LogInstrumentation.w(TAG, "Source: $source")
      return false
    }

    LogInstrumentation.d(TAG, "✅ New notification, proceeding to show...")

    // Check if app is in foreground
    val isAppInForeground = MainApplication.isAppInForeground

    // Exactly one path runs per call. In the foreground the alert goes only to JS with no system
    // notification; otherwise only a system notification is posted.
    if (isAppInForeground) {
      // App is open - emit event to React Native (no system notification)
      LogInstrumentation.d(TAG, "📱 App in foreground - emitting event directly to RN (no system notification)")
      
      try {
        // image may be null and is then sent as a JS null. The timestamp is not included, so the
        // listener gets only display fields.
        val eventPayload = Arguments.createMap().apply {
          putString("astrologerId", astrologerId)
          putString("name", name)
          putString("image", image)
          putString("subTitle", subTitle)
          putString("ctaText", ctaText)
        }

        // Get React context from AstrologerOnlineNotificationModule
        val reactContext = AstrologerOnlineNotificationModule.getReactContext()
        // The context exists only after an AstrologerOnlineNotificationModule has been
        // constructed, and its bridge must still be live. If either fails, false is returned, no
        // system notification is posted instead, and the key is not saved, so a retry with the
        // same key is not blocked.
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
          val rn = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          rn.emit("ASTROLOGER_ONLINE_NOTIFICATION", eventPayload)
          // The key is saved only after a successful emit.
          LogInstrumentation.d(TAG, "✅ Event emitted to RN successfully")
          // Save notification ID
          saveNotificationId(context, notificationId)
          return true
        } else {
          LogInstrumentation.w(TAG, "⚠️ React context not available, cannot emit event")
          return false
        }
      } catch (e: Exception) {
        // An exception while emitting also returns false and leaves the key unsaved.
        LogInstrumentation.e(TAG, "❌ Failed to emit event to RN: ${e.message}", e)
        return false
      }
    } else {
      // App in background/killed - post notification directly (no foreground service)
      LogInstrumentation.d(TAG, "📱 App in background/killed - posting notification directly")
      // Save notification ID
      saveNotificationId(context, notificationId)
      
      // The key was already saved before this call. If notifications are disabled or posting
      // fails, the same key is still treated as a duplicate on the next call while false is
      // returned now.
      return postNotificationDirectly(
        context = context,
        astrologerId = astrologerId,
        name = name,
        image = image,
        subTitle = subTitle,
        ctaText = ctaText
      )
    }
  }


  /**
   * Post notification directly to NotificationManager (no foreground service)
   * 
   * @param context Application context
   * @param astrologerId Astrologer ID
   * @param name Astrologer name
   * @param image Astrologer image URL
   * @param subTitle Notification subtitle
   * @param ctaText CTA button text
   */
  private fun postNotificationDirectly(
    context: Context,
    astrologerId: String,
    name: String,
    image: String?,
    subTitle: String,
    ctaText: String
  ): Boolean {
    // Returns true once notify has been called, and false when notifications are disabled, the
    // system service is missing or anything throws.
    try {
      LogInstrumentation.d(TAG, "Building notification directly (no foreground service)")
      
      // Check if notifications are enabled
      val notificationManagerCompat = NotificationManagerCompat.from(context)
      val areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled()
      
      // When the app's notifications are switched off, nothing is built and no channel is touched.
      if (!areNotificationsEnabled) {
        LogInstrumentation.w(TAG, "⚠️ Notifications are disabled by user, cannot show notification")
        return false
      }
      
      LogInstrumentation.d(TAG, "✅ Notifications are enabled")
      
      // Ensure notification channel exists
      ensureNotificationChannel(context)
      
      // Must match the ID that ensureNotificationChannel creates, or on Android 8+ the
      // notification is posted to a channel that does not exist.
      val channelId = "astrologer_online_channel"
      // Every alert uses this fixed ID, so a new one replaces any earlier one still shown rather
      // than stacking beside it.
      val notificationId = 8888
      
      // Profile deep link (when the notification is tapped)
      val profileDeepLink = Uri.parse("talnovex://astrologer-profile/$astrologerId")
      // NEW_TASK is needed to start an activity from a non-activity context; combined with
      // CLEAR_TASK, any existing task is cleared so the deep link opens in a fresh task.
      val profileIntent = Intent(Intent.ACTION_VIEW, profileDeepLink).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      }
      // The tap and action PendingIntents use different request codes. From Android 12 (S) a
      // mutability flag is mandatory, hence FLAG_IMMUTABLE there. FLAG_UPDATE_CURRENT makes a
      // matching existing PendingIntent take this intent's extras.
      val profilePendingIntent = PendingIntent.getActivity(
        context,
        8888,
        profileIntent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
          PendingIntent.FLAG_UPDATE_CURRENT
        }
      )
      
      // Deep link with autoStartChat (when CTA is tapped)
      val deepLink = Uri.parse("talnovex://astrologer-profile/$astrologerId?autoStartChat=true")
      
      // Same flags as the tap intent; only the autoStartChat=true query differs, so the action
      // button opens the profile and asks it to start a chat.
      val launchIntent = Intent(Intent.ACTION_VIEW, deepLink).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      }
      
      val actionPendingIntent = PendingIntent.getActivity(
        context,
        8889,
        launchIntent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
          PendingIntent.FLAG_UPDATE_CURRENT
        }
      )
      
      // Load astrologer image (optional)
      val largeIcon: Bitmap? = if (!image.isNullOrEmpty()) {
        // A null or empty URL skips loading. Any exception from the load is caught, and the
        // notification goes out with only the small icon.
        try {
          ImageUtils.loadCircularBitmapFromUrl(image, 3000)
        } catch (e: Exception) {
          LogInstrumentation.w(TAG, "Failed to load astrologer image: ${e.message}")
          null // Use default icon
        }
      } else {
        null
      }
      
      // Before Android 8 there are no channels, so the builder without a channel ID is used.
      // There, setPriority, setDefaults and setVibrate decide how it alerts; on 8+ the channel's
      // importance, sound and vibration apply instead.
      val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationCompat.Builder(context, channelId)
      } else {
        NotificationCompat.Builder(context)
      }
      
      // Tapping the body opens the profile and, through setAutoCancel, dismisses the notification.
      // The action button carries ctaText and opens the autoStartChat link.
      notificationBuilder
        .setSmallIcon(R.drawable.circular_logo)
        .setContentTitle(name)
        .setContentText(subTitle)
        .setStyle(NotificationCompat.BigTextStyle().bigText(subTitle))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(profilePendingIntent)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        .setVibrate(longArrayOf(0, 300, 200, 300))
        .addAction(
          R.drawable.circular_logo,
          ctaText,
          actionPendingIntent
        )
      
      if (largeIcon != null) {
        notificationBuilder.setLargeIcon(largeIcon)
      }
      
      val notificationManager = ContextCompat.getSystemService(
        context,
        NotificationManager::class.java
      )
      
      if (notificationManager != null) {
        val notification = notificationBuilder.build()
        
        // Log notification channel state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The channel is read here only for logging; a null channel does not stop the post.
          val channel = notificationManager.getNotificationChannel(channelId)
          if (channel != null) {
            LogInstrumentation.d(TAG, "Channel importance: ${channel.importance}, canBypassDnd: ${channel.canBypassDnd()}")
          } else {
            LogInstrumentation.w(TAG, "⚠️ Channel is null after creation attempt")
          }
        }
        
        // Post notification directly (no foreground service)
        notificationManager.notify(notificationId, notification)
        LogInstrumentation.d(TAG, "✅ Notification posted directly (no foreground service)")
        LogInstrumentation.d(TAG, "Notification ID: $notificationId, Channel: $channelId")
        LogInstrumentation.d(TAG, "Notification title: $name, text: $subTitle")
        
        // Verify notification was actually posted
        val activeNotifications = notificationManager.activeNotifications
        // The check is only logged; true is returned whether or not the fixed ID appears among the
        // active notifications.
        val isPosted = activeNotifications.any { it.id == notificationId }
        LogInstrumentation.d(TAG, "Notification verification: posted=$isPosted, active count=${activeNotifications.size}")
        
        return true
      } else {
        LogInstrumentation.e(TAG, "❌ NotificationManager is null, cannot post notification")
        return false
      }
    } catch (e: Exception) {
      LogInstrumentation.e(TAG, "❌ Failed to post notification directly: ${e.message}", e)
      return false
    }
  }

  /**
   * Ensure notification channel is created
   */
  private fun ensureNotificationChannel(context: Context) {
    // Channels exist only from Android 8 (O); on older versions this method does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = ContextCompat.getSystemService(
        context,
        NotificationManager::class.java
      )
      if (notificationManager != null) {
        val channelId = "astrologer_online_channel"
        var channel = notificationManager.getNotificationChannel(channelId)
        
        // The channel is created only when missing, so an existing one keeps its settings unless
        // the importance check below replaces it.
        if (channel == null) {
          // Custom sound from res/raw
          val soundUri = Uri.parse("android.resource://${context.packageName}/raw/astrologer_online_notification")
          
          // The sound comes from a raw resource in this app's package and, like vibration, is
          // fixed into the channel at creation.
          channel = NotificationChannel(
            channelId,
            "Astrologer Online",
            NotificationManager.IMPORTANCE_HIGH
          ).apply {
            description = "Notifications when astrologers come online"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 300, 200, 300)
            setShowBadge(true)
            setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
          }
          notificationManager.createNotificationChannel(channel)
          LogInstrumentation.d(TAG, "Created notification channel: $channelId with custom sound")
        } else {
          // Verify the importance level is correct
          if (channel.importance < NotificationManager.IMPORTANCE_HIGH) {
            LogInstrumentation.w(TAG, "⚠️ Channel importance is ${channel.importance}, recreating with IMPORTANCE_HIGH")
            // Delete and recreate with correct importance
            notificationManager.deleteNotificationChannel(channelId)
            val soundUri = Uri.parse("android.resource://${context.packageName}/raw/astrologer_online_notification")
            channel = NotificationChannel(
              channelId,
              "Astrologer Online",
              NotificationManager.IMPORTANCE_HIGH
            ).apply {
              description = "Notifications when astrologers come online"
              enableVibration(true)
              vibrationPattern = longArrayOf(0, 300, 200, 300)
              setShowBadge(true)
              setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
            }
            notificationManager.createNotificationChannel(channel)
            LogInstrumentation.d(TAG, "Recreated notification channel with IMPORTANCE_HIGH and custom sound")
          } else {
            LogInstrumentation.d(TAG, "Notification channel exists with importance: ${channel.importance}")
          }
        }
      }
    }
  }
}
