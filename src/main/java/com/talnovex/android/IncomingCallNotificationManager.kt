/*
 * Decides how an incoming chat or call push is presented, and keeps the dedup, ringing and re-show
 * state around it. postCallStyleNotification is the entry point: it builds an id from astroId and
 * expiryTime, rejects ids already stored in SharedPreferences, saves the new id, clears earlier
 * calling-channel notifications and then calls showCallStyleNotification. That method either hands
 * a voice call to the React Native banner, launches the full-screen activity when the app is in
 * the foreground, or posts notification 9999. On the two native paths it then starts ringtone and
 * vibration, schedules a WorkManager job and stores the payload in pendingHeadsUp.
 * reShowHeadsUpOnUnlock and launchActivityIfPending later read that shared state, and
 * dismissOldNotifications clears it.
 */
package com.talnovex.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Manager class for incoming call notifications with ringtone support
 * Handles both heads-up and full-screen notifications based on app state
 */
object IncomingCallNotificationManager {

    private const val TAG = "IncomingCallNotifMgr"
    private const val PREFS_NAME = "notification_tracking"
    /**
     * The value under this key is one string of id:timestamp pairs joined by semicolons, for
     * example "a7-5000:120000;b2-9000:180000". saveNotificationId, isDuplicate and
     * removeNotificationId all parse this same format.
     */
    private const val PREFS_KEY_NOTIFICATIONS = "notification_ids"
    /**
     * 3600000 ms is 60 × 60 × 1000, one hour. Stale entries are dropped only inside
     * saveNotificationId, so isDuplicate still matches an expired id until the next save rewrites
     * the string.
     */
    private const val CLEANUP_THRESHOLD_MS = 3600000L // Clean notifications older than 1 hour

    @Volatile
    private var ringtone: Ringtone? = null

    /**
     * Set by startVibration and cancelled and cleared by stopVibration. A repeating pattern keeps
     * running until cancel is called on this reference.
     */
    @Volatile
    private var vibrator: Vibrator? = null

    /**
     * Snapshot of the arguments of the last natively shown call, so the notification can be
     * rebuilt or the activity relaunched without reparsing the payload. notificationId is
     * "unknown" when parseNotificationId returned null.
     */
    data class HeadsUpNotification(
        val notificationId: String,
        val notificationData: String,
        val callerImage: String?,
        val userName: String,
        val astroId: String?,
        val timeoutDelayMs: Long,
        val isVoiceCall: Boolean
    )

    /**
     * Written only at the end of showCallStyleNotification's native paths. reShowHeadsUpOnUnlock
     * and launchActivityIfPending read it and neither clears it. Only clearPendingHeadsUp, called
     * directly or through dismissOldNotifications, sets it back to null.
     */
    @Volatile
    private var pendingHeadsUp: HeadsUpNotification? = null

    /**
     * Get notification tracking preferences
     */
    private fun getNotificationPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Save notification ID to persistent storage for deduplication
     * Includes cleanup of old entries to prevent storage bloat
     */
    private fun saveNotificationId(context: Context, notificationId: String) {
        // Rewrites the whole stored string on every call: parse the existing pairs into a map,
        // drop stale ones, add the new id, join and write back. All failures end in the catch
        // below.
        try {
            val prefs = getNotificationPrefs(context)
            val currentTime = System.currentTimeMillis()

            // Load existing notifications
            val notificationMap = mutableMapOf<String, Long>()
            // A missing key reads as the empty default, so the first save starts from an empty
            // map.
            val existingIds = prefs.getString(PREFS_KEY_NOTIFICATIONS, "") ?: ""
            if (existingIds.isNotEmpty()) {
                // Each entry must split into exactly two parts on ':'. An entry with another shape
                // is skipped and so vanishes at this write-back; an id that itself contains ':'
                // would be lost this way.
                existingIds.split(";").forEach { entry ->
                    val parts = entry.split(":")
                    if (parts.size == 2) {
                        val id = parts[0]
                        // A timestamp that is not a valid Long also makes the entry be skipped
                        // rather than failing the whole parse.
                        val timestamp = parts[1].toLongOrNull()
                        if (timestamp != null) {
                            // If the string holds the same id twice, the later pair wins because
                            // the map keeps one value per key.
                            notificationMap[id] = timestamp
                        }
                    }
                }
            }

            // Clean up old notifications (older than CLEANUP_THRESHOLD_MS)
            var cleanedCount = 0
            // An explicit iterator is used so that entries can be removed during traversal without
            // a ConcurrentModificationException.
            val iterator = notificationMap.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val age = currentTime - entry.value
                // The comparison is strict. With a save at 1,000,000 and now at 4,700,000 the age
                // is 3,700,000, which exceeds 3,600,000, so the entry is removed; an age of
                // exactly 3,600,000 is kept.
                if (age > CLEANUP_THRESHOLD_MS) {
                    iterator.remove()
                    cleanedCount++
                    LogInstrumentation.d(
                        TAG,
                        "\uD83E\uDDF9 Cleaned up old notification ID: ${entry.key} (age: ${age / 1000}s)"
                    )
                }
            }

            if (cleanedCount > 0) {
                LogInstrumentation.d(
                    TAG,
                    "\u2705 Total cleaned up: $cleanedCount old notification IDs"
                )
            }

            // Add current notification with timestamp
            notificationMap[notificationId] = currentTime
            // The assignment above overwrites any entry with the same id, so saving an id again
            // refreshes its timestamp instead of adding a second pair.
            LogInstrumentation.d(TAG, "\uD83D\uDCBE Saved new notification ID: $notificationId")

            // Convert back to string and save
            val idsString =
                notificationMap.entries
                    .joinToString(";") { "${it.key}:${it.value}" }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an isDuplicate call in the same process sees the new id immediately.
            prefs.edit().putString(PREFS_KEY_NOTIFICATIONS, idsString).apply()

            // Log storage stats
            LogInstrumentation.d(
                TAG,
                "\uD83D\uDCCA Total active notification IDs: ${notificationMap.size}"
            )
        } catch (e: Exception) {
            // A failed save is only logged. The caller carries on, and that id then gets no
            // duplicate protection.
            LogInstrumentation.e(TAG, "\u274C Failed to save notification ID: ${e.message}", e)
        }
    }

    /**
     * Check if notification ID already exists
     */
    private fun isDuplicate(context: Context, notificationId: String?): Boolean {
        return try {
            // A null id, which means the payload lacked astroId or expiryTime, is never treated as
            // a duplicate, so such payloads are always shown.
            if (notificationId == null) return false

            val prefs = getNotificationPrefs(context)
            val existingIds = prefs.getString(PREFS_KEY_NOTIFICATIONS, "") ?: ""

            if (existingIds.isEmpty()) return false

            // Only the part before the first ':' is compared, and the stored timestamp is ignored.
            // For example, "a7-5000" matches the entry "a7-5000:120000" however old that entry is.
            existingIds.split(";").any { it.split(":")[0] == notificationId }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to check duplicate: ${e.message}", e)
            // On any error this answers "not a duplicate", so the call is shown rather than
            // suppressed.
            false
        }
    }

    /**
     * Remove a saved notification ID so the same payload can be shown again
     */
    private fun removeNotificationId(context: Context, notificationId: String) {
        try {
            val prefs = getNotificationPrefs(context)
            val existingIds = prefs.getString(PREFS_KEY_NOTIFICATIONS, "") ?: ""
            // Splitting an empty stored string yields one empty segment, which the isNotEmpty
            // check drops. For example, removing "a" from "a:1;b:2" leaves ["b:2"].
            val remaining = existingIds.split(";")
                .filter { it.isNotEmpty() && it.split(":")[0] != notificationId }
            // When nothing remains, an empty string is stored, which isDuplicate treats as having
            // no ids.
            prefs.edit().putString(PREFS_KEY_NOTIFICATIONS, remaining.joinToString(";")).apply()
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to remove notification ID: ${e.message}", e)
        }
    }

    /**
     * Parse notification ID from JSON data
     */
    private fun parseNotificationId(notificationData: String, astroId: String?): String? {
        // Builds the id as astroId, a dash and expiryTime. For example, astroId "a7" with
        // expiryTime 5000 gives "a7-5000".
        return try {
            val jsonObject = JSONObject(notificationData)
            // optLong returns 0 when the key is missing or not numeric, so 0 also stands for "no
            // expiry".
            val expiryTime = jsonObject.optLong("expiryTime", 0L)

            // A null result means this payload is neither checked for duplicates nor saved.
            if (astroId.isNullOrEmpty() || expiryTime == 0L) {
                LogInstrumentation.w(
                    TAG,
                    "Missing astroId or expiryTime in notification data"
                )
                null
            } else {
                "$astroId-$expiryTime"
            }
        } catch (e: Exception) {
            // Malformed JSON also yields null, with the same effect.
            LogInstrumentation.e(
                TAG,
                "Failed to parse notification data for deduplication: ${e.message}"
            )
            null
        }
    }

    /**
     * Parse whether this payload is for a voice call by reading isVoiceCall or isCall
     */
    private fun parseIsVoiceCall(notificationData: String): Boolean {
        return try {
            val json = JSONObject(notificationData)
            // The isVoiceCall key wins whenever it is present, even when it is false; isCall is
            // read only when that key is absent. For example, {"isVoiceCall":false,"isCall":true}
            // gives false.
            if (json.has("isVoiceCall")) json.optBoolean("isVoiceCall", false)
            else json.optBoolean("isCall", false)
        } catch (e: Exception) {
            // Unparseable data is treated as a chat, not a voice call.
            false
        }
    }

    /**
     * Helper to build incoming call text based on call type
     */
    private fun buildIncomingText(isVoiceCall: Boolean): String {
        return if (isVoiceCall) "Incoming voice call request" else "Astrologer is ready to chat"
    }

    /**
     * Ensure the call notification channel exists with correct configuration
     * Call this before posting any call notification
     */
    private fun ensureCallNotificationChannel(context: Context) {
        // Notification channels exist only from API 26, so on older versions nothing is created
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager

            // Check if channel already exists
            val existingChannel =
                NotificationHelper2.getCallingChannel(notificationManager)

            // The settings below apply only when the channel is first created. An existing channel
            // is left as it is, because most channel behaviour cannot be changed by the app after
            // creation.
            if (existingChannel == null) {
                // Create the channel if it doesn't exist
                val channel = NotificationHelper2.createIncomingCallsChannel()

                channel.description = "Incoming chat and call notifications"
                channel.enableVibration(true)
                channel.setShowBadge(true)
                channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                channel.setBypassDnd(true)
                // The channel is given no sound, so the audible ring comes only from the looping
                // Ringtone in startRingtone.
                channel.setSound(null, null) // No sound on channel

                notificationManager.createNotificationChannel(channel)
                LogInstrumentation.d(TAG, "Created call notification channel")
            }
        }
    }

    /**
     * Schedule auto-dismiss using WorkManager
     */
    private fun scheduleAutoDismiss(context: Context, timeoutDelayMs: Long) {
        try {
            // Integer division, so 30000 ms logs as 30s and 1500 ms logs as 1s; the delay itself
            // uses the full millisecond value.
            val timeoutSeconds = timeoutDelayMs / 1000
            
            // Create work request with delay
            val workRequest = androidx.work.OneTimeWorkRequestBuilder<CancelNotificationWorker>()
                .setInitialDelay(timeoutDelayMs, TimeUnit.MILLISECONDS)
                .addTag("cancel_incoming_call_notification")
                .build()
            
            // Enqueue the work
            androidx.work.WorkManager.getInstance(context).enqueue(workRequest)
            
            LogInstrumentation.d(TAG, "\u23F0 Scheduled auto-dismiss in ${timeoutSeconds}s using WorkManager (ID: ${workRequest.id})")
        } catch (e: Exception) {
            // If enqueueing fails, the failure is only logged and no timed job is scheduled for
            // this call.
            LogInstrumentation.e(TAG, "\u274C Failed to schedule auto-dismiss: ${e.message}", e)
        }
    }

    /**
     * Check if ringtone and vibration should be played
     * Returns true if the app is in the foreground or notifications are enabled
     */
    private fun shouldPlayRingtone(context: Context): Boolean {
        val isAppInForeground = MainApplication.isAppInForeground
        val areNotificationsEnabled =
            NotificationManagerCompat.from(context).areNotificationsEnabled()

        LogInstrumentation.d(TAG, "\uD83D\uDD14 Ringtone decision:")
        LogInstrumentation.d(TAG, "  - App in foreground: $isAppInForeground")
        LogInstrumentation.d(TAG, "  - Notifications enabled: $areNotificationsEnabled")

        // Ringing is skipped only when the app is in the background and notifications are
        // disabled. For example, a foreground app with notifications disabled still rings.
        val shouldPlay = isAppInForeground || areNotificationsEnabled
        LogInstrumentation.d(TAG, "  - Should play ringtone: $shouldPlay")

        return shouldPlay
    }

    /**
     * Check if the full-screen activity should be shown instead of the notification
     */
    private fun shouldShowFullScreenActivity(context: Context): Boolean {
        val isAppInForeground = MainApplication.isAppInForeground

        LogInstrumentation.d(TAG, "\uD83D\uDCCA Notification Decision:")
        LogInstrumentation.d(TAG, "  - App in foreground: $isAppInForeground")

        // The outcome depends only on MainApplication.isAppInForeground.
        if (isAppInForeground) {
            LogInstrumentation.d(
                TAG,
                "\u2705 Will show FULL-SCREEN activity (app in foreground)"
            )
            return true
        } else {
            // App is in background or killed - show CallStyle notification
            LogInstrumentation.d(
                TAG,
                "\u2705 Will show CALLSTYLE notification (app in background/killed)"
            )
            return false
        }
    }

    /**
     * Show CallStyle notification with customer's name and profile image
     */
    private fun showCallStyleNotification(
        context: Context,
        notificationData: String,
        callerImage: String?,
        userName: String,
        astroId: String?,
        timeoutDelayMs: Long
    ) {
        // The order here is: optional hand-off to the React Native banner, building the intents
        // and the notification, choosing between activity and posted notification, then ringing,
        // auto-dismiss and the pendingHeadsUp snapshot.
        LogInstrumentation.d(
            TAG,
            "Showing CallStyle notification for: ${userName}"
        )

        // Detect if this is a voice call
        val isVoiceCall = parseIsVoiceCall(notificationData)

        // If the user is inside an active chat with the same astrologer, RN UI is visible and no call is active,
        // prefer showing the in-app RN banner and skip native UI.
        if (isVoiceCall && InCallModule.isUserInActiveChat(astroId) && com.talnovex.android.MainActivity.isRNAppVisible() && !InCallModule.hasActiveCall()) {
            // All four conditions must hold: a voice call, an active chat with this astroId, a
            // visible React Native UI and no ongoing call. Otherwise the native UI is used.
            LogInstrumentation.d(
                TAG,
                "\uD83D\uDCF1 Routing voice call to RN in-app banner (astroId=$astroId, rnVisible=true, noActiveCall=true)"
            )
            try {
                val json = JSONObject(notificationData)
                val params: WritableMap = Arguments.createMap().apply {
                    putString("astroId", astroId)
                    // channelName falls back to the "channel" key and then to an empty string.
                    // callSessionId falls back to "interactionId" in the same way.
                    putString("channelName", json.optString("channelName", json.optString("channel", "")))
                    putString("token", json.optString("token", ""))
                    putString("callSessionId", json.optString("callSessionId", json.optString("interactionId", "")))
                    putString("userName", userName)
                    putString("userImage", callerImage ?: json.optString("userImage", ""))
                    // timeOut defaults to 60 when the payload has no usable value.
                    putInt("timeOut", json.optInt("timeOut", 60))
                    putBoolean("isVoiceCall", true)
                }
                InCallModule.emitIncomingCall(params)
                LogInstrumentation.d(TAG, "\u2705 Emitted incoming call to RN banner; skipping native UI")
                // This early return also skips the ringtone, the auto-dismiss job and
                // pendingHeadsUp. The caller still returns true, and the id it saved stays stored.
                return
            } catch (e: Exception) {
                // Any failure while building or emitting the map drops through to the native path
                // below.
                LogInstrumentation.e(TAG, "\u274C Failed emitting to RN banner; falling back to native UI", e)
                // Fallthrough to native UI as a fallback if anything goes wrong
            }
        }

        LogInstrumentation.d(
            TAG,
            "Creating Accept/Reject intents with data length: ${notificationData.length}"
        )

        // Create intents for Accept and Reject actions via the trampoline activity
        val acceptIntent = Intent(context, CallActionTrampolineActivity::class.java).apply {
            // actionId 1 marks accept and 0 marks reject for CallActionTrampolineActivity. Every
            // intent carries the full payload so the receiving activity needs no other state.
            putExtra("actionId", 1)
            putExtra("notification_data", notificationData)
            putExtra("caller_image", callerImage)
            putExtra("astro_id", astroId)
            putExtra("isCall", isVoiceCall)
            putExtra("isVoiceCall", isVoiceCall)
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context. CLEAR_TASK clears any existing task for that activity before it starts.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Accept and reject target the same activity class, and extras do not make PendingIntents
        // distinct. The separate request codes 1 and 0 (and 2 for full-screen) keep
        // FLAG_UPDATE_CURRENT from merging them into one PendingIntent.
        val acceptRequestCode = 1
        LogInstrumentation.d(TAG, "Accept intent created for trampoline activity")

        val rejectIntent = Intent(context, CallActionTrampolineActivity::class.java).apply {
            putExtra("actionId", 0)
            putExtra("notification_data", notificationData)
            putExtra("caller_image", callerImage)
            putExtra("astro_id", astroId)
            putExtra("isCall", isVoiceCall)
            putExtra("isVoiceCall", isVoiceCall)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val rejectRequestCode = 0
        LogInstrumentation.d(TAG, "Reject intent created for trampoline activity")

        // From API 31 a PendingIntent must declare mutability explicitly, so FLAG_MUTABLE is added
        // there. Older versions get FLAG_UPDATE_CURRENT alone.
        val acceptPendingIntent = PendingIntent.getActivity(
            context,
            acceptRequestCode,
            acceptIntent,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        val rejectPendingIntent = PendingIntent.getActivity(
            context,
            rejectRequestCode,
            rejectIntent,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        LogInstrumentation.d(
            TAG,
            "PendingIntents created for Accept/Reject actions"
        )

        // Create intent for full-screen activity
        val fullScreenIntent = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra("notification_data", notificationData)
            putExtra("caller_image", callerImage)
            putExtra("astro_id", astroId)
            putExtra("isCall", isVoiceCall)
            putExtra("isVoiceCall", isVoiceCall)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Used both as the tap action and as the full-screen intent of the notification.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            2, // Different request code for full-screen intent
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        LogInstrumentation.d(TAG, "Full-screen intent created")

        // The channel must exist before the notification is posted, or the post on API 26+ has no
        // channel to attach to.
        ensureCallNotificationChannel(context)

        // Build the notification - CallStyle on Android 12+ (API 31+), standard notification on Android < 12
        val notification = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12+ (API 31+): Use CallStyle
            LogInstrumentation.d(TAG, "Building CallStyle notification (Android 12+)")

            // Try to load caller image, fallback to default logo
            val callerIcon = try {
                // A null or empty URL, a null bitmap or any exception all fall back to the bundled
                // circular_logo icon.
                if (callerImage != null && callerImage.isNotEmpty()) {
                    val bitmap = ImageUtils.loadCircularBitmapFromUrl(callerImage)
                    if (bitmap != null) {
                        Icon.createWithBitmap(bitmap)
                    } else {
                        Icon.createWithResource(context, R.drawable.circular_logo)
                    }
                } else {
                    Icon.createWithResource(context, R.drawable.circular_logo)
                }
            } catch (e: Exception) {
                LogInstrumentation.w(TAG, "Failed to load caller image: ${e.message}, using default icon")
                Icon.createWithResource(context, R.drawable.circular_logo)
            }

            val callerPerson = ApiCompatHelper.createPersonBuilder()
                .setName(userName)
                .apply {
                    if (callerIcon != null) {
                        ApiCompatHelper.setPersonIcon(this, callerIcon)
                    }
                }
                .build()

            // Notification.CallStyle is a platform API from API 31, which is why this branch is
            // version-gated. forIncomingCall takes the decline intent before the answer intent.
            NotificationHelper2.createCallingNotificationBuilder(context)
                .setSmallIcon(R.drawable.circular_logo)
                .setContentTitle("Incoming call")
                .setContentText(buildIncomingText(isVoiceCall))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullScreenPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setStyle(
                    Notification.CallStyle.forIncomingCall(
                        callerPerson,
                        rejectPendingIntent,
                        acceptPendingIntent
                    )
                        .setAnswerButtonColorHint(Color.parseColor("#1DAE34"))
                        .setDeclineButtonColorHint(Color.parseColor("#FF3D3D"))
                )
                .build()
        } else {
            // Android < 12: Use standard notification with action buttons
            LogInstrumentation.d(
                TAG,
                "Building standard notification with actions (Android < 12)"
            )
            // The pre-31 builder names the channel by literal id. dismissOldNotifications filters
            // on this same literal.
            NotificationCompat.Builder(context, "astro_calling_channel_v3")
                .setSmallIcon(R.drawable.circular_logo)
                .setContentTitle("Incoming call")
                .setContentText(buildIncomingText(isVoiceCall))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullScreenPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .addAction(
                    android.R.drawable.ic_menu_call,
                    "Accept",
                    acceptPendingIntent
                )
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Reject",
                    rejectPendingIntent
                )
                .build()
        }

        // Determine how to display the notification
        val shouldShowActivity = shouldShowFullScreenActivity(context)

        // In the foreground the activity is launched and the notification built above is not
        // posted.
        if (shouldShowActivity) {
            try {
                // App in foreground - show full-screen activity, skip CallStyle notification
                LogInstrumentation.d(
                    TAG,
                    "\uD83C\uDFAF Showing FULL-SCREEN activity (not posting CallStyle notification)"
                )
                IncomingCallLauncher.launch(
                    context = context,
                    callState = "INCOMING",
                    notificationData = notificationData,
                    callerImage = callerImage,
                    astroId = astroId,
                    isVoiceCall = isVoiceCall,
                    launchedFromCode = true
                )
                LogInstrumentation.d(TAG, "\u2705 IncomingCallActivity launched (full-screen mode)")
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Failed to show notification: ${e.message}", e)
                // Rethrowing makes postCallStyleNotification return false and remove the saved id,
                // so the same payload can be shown again.
                throw e
            }
        } else {
            try {
                // App in background/killed - just show CallStyle notification
                LogInstrumentation.d(
                    TAG,
                    "\uD83C\uDFAF Showing CALLSTYLE notification (not launching activity)"
                )
                val notificationManager =
                    context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                // The fixed id 9999 means a newer call replaces an earlier one at that id.
                // reShowHeadsUpOnUnlock cancels this same id.
                notificationManager.notify(9999, notification)
                LogInstrumentation.d(TAG, "\u2705 CallStyle notification posted successfully")

                // Track CleverTap event for notification popup view
                val source = CleverTapHelper.getSource()
                // The popup-view event is tracked only when the notification is posted, not when
                // the activity is launched.
                CleverTapHelper.trackEvent(
                    context,
                    "EVENT_NOTIFICATION_POPUP_VIEW",
                    mapOf("SOURCE" to source)
                )
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Failed to show notification: ${e.message}", e)
                throw e
            }
        }

        // This block runs after either native display path, so the activity path also rings,
        // schedules auto-dismiss and stores the snapshot.
        try {
            // Start ringtone/vibration only if app is in foreground OR notifications are enabled
            if (shouldPlayRingtone(context)) {
                startRingtone(context)
            } else {
                LogInstrumentation.d(
                    TAG,
                    "\u23F8\uFE0F Skipping ringtone - app in background and no notification permission"
                )
            }
            // Schedule auto-dismiss after the timeout
            scheduleAutoDismiss(context, timeoutDelayMs)

            // Store pending notification data
            val notificationId = parseNotificationId(notificationData, astroId) ?: "unknown"
            pendingHeadsUp = HeadsUpNotification(
                notificationId = notificationId,
                notificationData = notificationData,
                callerImage = callerImage,
                userName = userName,
                astroId = astroId,
                timeoutDelayMs = timeoutDelayMs,
                isVoiceCall = isVoiceCall
            )
            LogInstrumentation.d(TAG, "\u2705 Stored pending notification data")
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Failed to show notification: ${e.message}", e)
            // A failure here is rethrown after the notification or activity is already shown, so
            // the caller returns false and removes the id even though the call is visible.
            throw e
        }
    }

    /**
     * Start playing ringtone and vibration
     */
    private fun startRingtone(context: Context) {
        try {
            // Stopping first releases any earlier Ringtone and vibration, so a second call does
            // not leave an unreferenced one playing.
            stopRingtone()

            // Start ringtone
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            LogInstrumentation.d(TAG, "\uD83D\uDCF1 Ringtone URI: $ringtoneUri")

            ringtone = RingtoneManager.getRingtone(context, ringtoneUri)
            if (ringtone == null) {
                LogInstrumentation.e(TAG, "\u274C Failed to get Ringtone object")
                // Returning here also skips startVibration, so a missing ringtone means no
                // vibration either.
                return
            }

            // Set looping and audio attributes for API 28+ which supports these properties
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Looping is enabled only on API 28 and above. On older versions the default
                // ringtone plays once.
                ringtone?.let { ApiCompatHelper.enableRingtoneLooping(it) }

                // The attributes are set before play() so that playback starts with the ringtone
                // usage.
                ringtone?.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

                LogInstrumentation.d(
                    TAG,
                    "\uD83D\uDD0A Configured Ringtone with looping for API 28+"
                )
            }

            ringtone?.play()
            LogInstrumentation.d(TAG, "\u2705 Ringtone started - isPlaying: ${ringtone?.isPlaying}")

            // Start vibration
            startVibration(context)

            // Log current audio state
            val audioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            // Read only for logging; the values do not change whether the ringtone plays.
            val ringerMode = audioManager.ringerMode
            val streamVolume =
                audioManager.getStreamVolume(android.media.AudioManager.STREAM_RING)

            LogInstrumentation.d(
                TAG,
                "\uD83D\uDD0A AudioManager - RingerMode: $ringerMode (0=silent, 1=vibrate, 2=normal), Volume: $streamVolume"
            )
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to start Ringtone: ${e.message}", e)
            e.printStackTrace()
            // Only the ringtone reference is cleared. If the failure happened after
            // startVibration, that vibration keeps running.
            ringtone = null
        }
    }

    private fun startVibration(context: Context) {
        try {
            // From API 31 the default vibrator is obtained through VibratorManager; earlier
            // versions use the deprecated VIBRATOR_SERVICE.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (vibrator?.hasVibrator() == true) {
                // The first value is the delay before vibrating, followed by alternating on and
                // off times: 0 delay, then four 500 ms on/off pairs and a final 500 ms on, 4500 ms
                // in one pass.
                val pattern = longArrayOf(0, 500, 500, 500, 500, 500, 500, 500, 500, 500)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val vibrationEffect =
                        NotificationHelper2.createWaveformVibration(pattern)
                    vibrator?.vibrate(vibrationEffect)
                    LogInstrumentation.d(
                        TAG,
                        "\u2705 Vibration started with pattern (API 26+)"
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(pattern, 0)
                    LogInstrumentation.d(
                        TAG,
                        "\u2705 Vibration started with pattern (API < 26)"
                    )
                }
            } else {
                LogInstrumentation.w(TAG, "\u26A0\uFE0F Device does not support vibration")
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to start vibration: ${e.message}", e)
            vibrator = null
        }
    }

    /**
     * Stop playing ringtone
     */
    private fun stopRingtone() {
        try {
            // stop() is called only while the ringtone is playing, but the reference is cleared in
            // every case.
            if (ringtone?.isPlaying == true) {
                ringtone?.stop()
                LogInstrumentation.d(TAG, "\u23F9\uFE0F Stopped Ringtone")
            }
            ringtone = null

            // Also stop vibration
            stopVibration()
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to stop Ringtone: ${e.message}", e)
            ringtone = null
        }
    }

    private fun stopVibration() {
        try {
            // A looping pattern keeps running until this cancel is reached.
            vibrator?.cancel()
            vibrator = null
            LogInstrumentation.d(TAG, "\u23F9\uFE0F Stopped Vibration")
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to stop vibration: ${e.message}", e)
            vibrator = null
        }
    }

    /**
     * Stop ringtone and vibration (public method to avoid exposing private)
     */
    fun stopRingtonePublic() {
        // Stops sound and vibration only; the posted notification and pendingHeadsUp are left as
        // they are.
        stopRingtone()
    }

    /**
     * Clear any pending heads-up notification data
     */
    fun clearPendingHeadsUp() {
        if (pendingHeadsUp != null) {
            LogInstrumentation.d(TAG, "Clearing pending heads-up notification")
            pendingHeadsUp = null
        }
    }

    /**
     * Re-show heads-up notification when device unlocks
     */
    fun reShowHeadsUpOnUnlock(context: Context) {
        // The volatile field is copied once, so a concurrent clearPendingHeadsUp cannot turn it
        // null halfway through this method.
        val headsUp = pendingHeadsUp
        if (headsUp == null) {
            LogInstrumentation.d(TAG, "No pending heads-up notification to re-show")
            return
        }

        LogInstrumentation.d(
            TAG,
            "Re-showing heads-up notification for: ${headsUp.userName}"
        )

        try {
            val notificationManager =
                context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager

            // Cancel the old notification first
            notificationManager.cancel(9999)
            // The original post at 9999 has been cancelled. The pause and the post under a
            // different id follow, so the system treats the repost as a new notification.
            LogInstrumentation.d(
                TAG,
                "Cancelled notification with ID: 9999"
            )

            // Small delay to ensure notification is cancelled
            Thread.sleep(200)

            // Re-post with a NEW ID to trigger heads-up again
            val newNotificationId = 10000
            LogInstrumentation.d(
                TAG,
                "Reposting notification with new ID: $newNotificationId"
            )

            // The notification is rebuilt from the stored snapshot, so it shows the payload as it
            // was first received. Vibration is restarted afterwards, but the ringtone is not.
            repostWithNewId(context, headsUp, newNotificationId)

            // Re-trigger vibration
            startVibration(context)

            LogInstrumentation.d(
                TAG,
                "\u2705 Heads-up notification re-shown successfully with new ID"
            )
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to re-show heads-up notification: ${e.message}", e)
        }
    }

    /**
     * Repost notification with a new ID
     */
    private fun repostWithNewId(
        context: Context,
        headsUp: HeadsUpNotification,
        newNotificationId: Int
    ) {
        val notificationData = headsUp.notificationData
        val callerImage = headsUp.callerImage
        val userName = headsUp.userName
        val astroId = headsUp.astroId
        val isVoiceCall = headsUp.isVoiceCall

        // The channel is ensured again before posting, in case it is missing at this point.
        ensureCallNotificationChannel(context)

        // Create intents for Accept and Reject actions via the trampoline activity
        val acceptIntent = Intent(context, CallActionTrampolineActivity::class.java).apply {
            putExtra("actionId", 1)
            putExtra("notification_data", notificationData)
            putExtra("caller_image", callerImage)
            putExtra("astro_id", astroId)
            putExtra("isCall", isVoiceCall)
            putExtra("isVoiceCall", isVoiceCall)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The same request codes as the first post are reused, so FLAG_UPDATE_CURRENT overwrites
        // the extras of the existing PendingIntents with this snapshot's data.
        val acceptRequestCode = 1

        val rejectIntent = Intent(context, CallActionTrampolineActivity::class.java).apply {
            putExtra("actionId", 0)
            putExtra("notification_data", notificationData)
            putExtra("caller_image", callerImage)
            putExtra("astro_id", astroId)
            putExtra("isCall", isVoiceCall)
            putExtra("isVoiceCall", isVoiceCall)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val rejectRequestCode = 0

        val acceptPendingIntent = PendingIntent.getActivity(
            context,
            acceptRequestCode,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val rejectPendingIntent = PendingIntent.getActivity(
            context,
            rejectRequestCode,
            rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Create intent for full-screen activity (for tapping the notification)
        val fullScreenIntent = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra("notification_data", notificationData)
            putExtra("caller_image", callerImage)
            putExtra("astro_id", astroId)
            putExtra("isCall", isVoiceCall)
            putExtra("isVoiceCall", isVoiceCall)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            2,
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        // Try to load caller image, fallback to default logo
        val callerIcon = try {
            if (callerImage != null && callerImage.isNotEmpty()) {
                val bitmap = ImageUtils.loadCircularBitmapFromUrl(callerImage)
                if (bitmap != null) {
                    Icon.createWithBitmap(bitmap)
                } else {
                    Icon.createWithResource(context, R.drawable.circular_logo)
                }
            } else {
                Icon.createWithResource(context, R.drawable.circular_logo)
            }
        } catch (e: Exception) {
            LogInstrumentation.w(TAG, "Failed to load caller image: ${e.message}, using default icon")
            Icon.createWithResource(context, R.drawable.circular_logo)
        }

        val callerPerson = ApiCompatHelper.createPersonBuilder()
            .setName(userName)
            .apply {
                if (callerIcon != null) {
                    ApiCompatHelper.setPersonIcon(this, callerIcon)
                }
            }
            .build()

        // Build the notification with a new ID - CallStyle on Android 12+, standard on Android < 12
        val notification = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12+ (API 31+): Use CallStyle
            NotificationHelper2.createCallingNotificationBuilder(context)
                .setSmallIcon(R.drawable.circular_logo)
                .setContentTitle("Incoming call")
                .setContentText(buildIncomingText(isVoiceCall))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullScreenPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setStyle(
                    Notification.CallStyle.forIncomingCall(
                        callerPerson,
                        rejectPendingIntent,
                        acceptPendingIntent
                    )
                        .setAnswerButtonColorHint(Color.parseColor("#1DAE34"))
                        .setDeclineButtonColorHint(Color.parseColor("#FF3D3D"))
                )
                .build()
        } else {
            // Android < 12: Use standard notification with action buttons
            NotificationCompat.Builder(context, "astro_calling_channel_v3")
                .setSmallIcon(R.drawable.circular_logo)
                .setContentTitle("Incoming call")
                .setContentText(buildIncomingText(isVoiceCall))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullScreenPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .addAction(
                    android.R.drawable.ic_menu_call,
                    "Accept",
                    acceptPendingIntent
                )
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Reject",
                    rejectPendingIntent
                )
                .build()
        }

        // Post notification with new ID to trigger heads-up
        val notificationManager =
            context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only a notification is posted here. No new auto-dismiss job is scheduled and no ringtone
        // is started.
        notificationManager.notify(newNotificationId, notification)
        LogInstrumentation.d(
            TAG,
            "Notification posted with ID: $newNotificationId"
        )
    }

    fun dismissOldNotifications(context: Context) {
        try {
            val notificationManager =
                context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager

            var oldNotificationsDismissed = 0

            // Cancel all active notifications in the calling channel
            for (sbn in notificationManager.activeNotifications) {
                // Only notifications on the calling channel are cancelled; others from the app
                // stay.
                if (sbn.notification.channelId == "astro_calling_channel_v3") {
                    // Cancelling by both tag and id matches each entry exactly as it was posted.
                    notificationManager.cancel(sbn.tag, sbn.id)
                    oldNotificationsDismissed++
                    LogInstrumentation.d(
                        TAG,
                        "Dismissed old notification ID: ${sbn.id} from astro_calling_channel_v3"
                    )
                }
            }

            LogInstrumentation.d(
                TAG,
                "Total old notifications dismissed from astro_calling_channel_v3: $oldNotificationsDismissed"
            )
            // pendingHeadsUp is also dropped, so a new call starts without the previous snapshot.
            // Ringtone and vibration are not stopped here.
            clearPendingHeadsUp()
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Failed to dismiss old notifications: ${e.message}", e)
        }
    }

    /**
     * Launch IncomingCallActivity if there's a pending heads-up notification
     */
    fun launchActivityIfPending(context: Context) {
        // The snapshot is left in place after launching, so each later call relaunches the
        // activity until something clears it.
        val headsUp = pendingHeadsUp
        if (headsUp == null) {
            LogInstrumentation.d(TAG, "No pending notification to launch activity for")
            return
        }

        LogInstrumentation.d(TAG, "========================================")
        LogInstrumentation.d(TAG, "\uD83D\uDCF1 App came to foreground with pending notification")
        LogInstrumentation.d(
            TAG,
            "Launching IncomingCallActivity for: ${headsUp.userName}"
        )
        LogInstrumentation.d(TAG, "========================================")

        try {
            IncomingCallLauncher.launch(
                context = context,
                callState = "INCOMING",
                notificationData = headsUp.notificationData,
                callerImage = headsUp.callerImage,
                astroId = headsUp.astroId,
                isVoiceCall = headsUp.isVoiceCall,
                launchedFromCode = true
            )
            LogInstrumentation.d(
                TAG,
                "\u2705 IncomingCallActivity launched successfully over foreground app"
            )
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to launch IncomingCallActivity: ${e.message}", e)
        }
    }

    // ========================================
    // PUBLIC METHODS FOR OTHER CLASSES
    // ========================================

    /**
     * Post a CallStyle notification with deduplication check
     * Includes comprehensive logging for debugging
     *
     * @param context Application context
     * @param notificationData JSON string from FCM payload
     * @param callerImage URL for caller's profile image
     * @param userName Name of the caller
     * @param astroId Astrologer ID
     * @param timeoutDelayMs Delay before auto-dismiss
     * @param source Source of the call, for debugging
     * @return true if notification was posted, false if duplicate or failed
     */
    fun postCallStyleNotification(
        context: Context,
        notificationData: String,
        callerImage: String?,
        userName: String,
        astroId: String?,
        timeoutDelayMs: Long,
        source: String = "unknown"
    ): Boolean {
        LogInstrumentation.d(TAG, "========================================")
        LogInstrumentation.d(TAG, "postCallStyleNotification called")
        LogInstrumentation.d(TAG, "Source: $source")
        LogInstrumentation.d(TAG, "User: $userName")
        LogInstrumentation.d(TAG, "AstroId: $astroId")
        LogInstrumentation.d(TAG, "========================================")

        // Parse notification ID for deduplication check
        val notificationId = parseNotificationId(notificationData, astroId)
        LogInstrumentation.d(TAG, "Notification ID: $notificationId")

        // Skip if this notification ID was already shown
        if (isDuplicate(context, notificationId)) {
            LogInstrumentation.w(TAG, "\u26A0\uFE0F Duplicate notification detected! Ignoring...")
            LogInstrumentation.w(
                TAG,
                "NotificationId: $notificationId already shown"
            )
            LogInstrumentation.w(TAG, "Source: $source")
            // Returning false here means nothing was dismissed, shown or rung for this payload.
            return false
        }

        // The id is saved before old notifications are dismissed and before the new one is shown.
        // A second delivery of the same payload during that window is therefore rejected. The id
        // is removed again if showing fails, so a retry of that payload is shown.
        LogInstrumentation.d(
            TAG,
            "\u2705 New notification, proceeding to show..."
        )

        // Save notification ID to storage
        notificationId?.let { saveNotificationId(context, it) }

        // Dismiss any old notifications before showing new one
        dismissOldNotifications(context)

        // Show the notification
        try {
            // showCallStyleNotification may also return normally after handing the call to the
            // React Native banner, which still counts as posted.
            showCallStyleNotification(
                context = context,
                notificationData = notificationData,
                callerImage = callerImage,
                userName = userName,
                astroId = astroId,
                timeoutDelayMs = timeoutDelayMs
            )
            LogInstrumentation.d(
                TAG,
                "\u2705 Notification posted successfully from source: $source"
            )
            return true
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "\u274C Failed to show notification: ${e.message}", e)
            // Only a non-null id was saved above, so only then is there an entry to remove.
            notificationId?.let { removeNotificationId(context, it) }
            return false
        }
    }
}
