/*
 * Handles every Firebase Cloud Messaging message for the app: it logs the message, sends a
 * CleverTap receipt event, and then routes it by the data payload's `action`, channel id and
 * `type` values. CALL_ENDED messages stop there. CALL_CANCELLED messages close a ringing call
 * screen and dismiss its notifications. Incoming call or chat messages need a future `expiryTime`;
 * they are then either sent to React Native when the app is in the foreground, or posted as a
 * CallStyle notification. Astrologer-online messages get their own notification, and a
 * silent-channel message queues a log upload before reaching the base-class handler.
 */
package com.talnovex.android

import android.app.KeyguardManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.PowerManager
import android.view.Display
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import com.google.firebase.messaging.FirebaseMessagingService

/**
 * The service keeps no instance state; every value lives in locals of one onMessageReceived call,
 * so concurrent messages share nothing here except the static helpers they call.
 */
class CustomFcmMessageService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "CustomFcmService"
        /**
         * Compared with the resolved channel id in the last branch of onMessageReceived; a match
         * queues UploadLogsWorker.
         */
        private const val SILENT_CHANNEL = "com.talnovex.android.silent"
        private const val ASTRO_CALLING_CHANNEL = "astro_calling_channel"
    }

    /**
     * Get human-readable priority name from RemoteMessage.PRIORITY constants
     */
    private fun getPriorityName(priority: Int): String {
        // Turns the RemoteMessage priority constants into labels for logs and analytics; a value
        // matching none of them, such as 7, becomes "UNKNOWN(7)".
        return when (priority) {
            RemoteMessage.PRIORITY_HIGH -> "HIGH"
            RemoteMessage.PRIORITY_NORMAL -> "NORMAL"
            RemoteMessage.PRIORITY_UNKNOWN -> "UNKNOWN"
            else -> "UNKNOWN($priority)"
        }
    }

    /**
     * Track NOTIFICATION_RECEIVED event to CleverTap
     * This event tracks when a push notification is received, regardless of app state (foreground/background)
     */
    private fun trackNotificationReceivedEvent(message: RemoteMessage) {
        // Everything is wrapped so that a failure in building the JSON, reading notification
        // settings or calling CleverTap is only logged, and onMessageReceived still goes on to
        // route the message.
        try {
            // Build comprehensive message payload JSON
            val payloadJson = JSONObject().apply {
                // Add all data payload fields
                message.data.forEach { (key, value) ->
                    put(key, value)
                }
                
                // Add notification payload fields if present
                message.notification?.let { notification ->
                    put("notification", JSONObject().apply {
                        // Nulls become empty strings because JSONObject.put with a null value
                        // removes the key, so this keeps every notification field present in the
                        // payload.
                        put("title", notification.title ?: "")
                        put("body", notification.body ?: "")
                        put("imageUrl", notification.imageUrl?.toString() ?: "")
                        put("icon", notification.icon ?: "")
                        put("sound", notification.sound ?: "")
                        put("tag", notification.tag ?: "")
                        put("color", notification.color ?: "")
                        put("clickAction", notification.clickAction ?: "")
                        put("channelId", notification.channelId ?: "")
                    })
                }
                
                // Add FCM metadata
                put("messageId", message.messageId ?: "")
                // These puts run after the data fields were copied, so a data key named messageId,
                // from, priority or sentTime is overwritten by the FCM metadata value of the same
                // name.
                put("from", message.from ?: "")
                put("priority", getPriorityName(message.priority))
                // sentTime is stored as a number (epoch milliseconds), not as a formatted string.
                put("sentTime", message.sentTime)
            }
            
            // One clock read feeds both the numeric `timestamp` and the formatted `received_at`,
            // so the two always describe the same instant; `received_at` uses the device's default
            // locale and time zone.
            val receivedTimestamp = System.currentTimeMillis()
            // Foreground here is judged by CleverTapHelper.getSource(). The dispatch below uses
            // MainApplication.isAppInForeground, and the two can disagree.
            val isForeground = CleverTapHelper.getSource() == "OUR_APP"
            // app_state is derived only from isForeground, so the two properties can never
            // contradict each other in one event.
            val appState = if (isForeground) {
                "FOREGROUND"
            } else {
                "BACKGROUND"
            }
            
            // Check notification permission status
            val notificationManagerCompat = NotificationManagerCompat.from(this)
            // Read at receipt time, so the event records whether app notifications were enabled
            // when this particular message arrived.
            val isNotificationPermissionAllowed = notificationManagerCompat.areNotificationsEnabled()
            
            // Prepare event properties
            val eventProps = mapOf(
                "message_payload" to payloadJson.toString(),
                "message_id" to (message.messageId ?: ""),
                "timestamp" to receivedTimestamp,
                "received_at" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(Date(receivedTimestamp)),
                "app_state" to appState,
                "is_foreground" to isForeground,
                "notification_permission_allowed" to isNotificationPermissionAllowed,
                "notification_type" to (message.data["type"] ?: "unknown"),
                "channel_id" to (message.data["wzrk_cid"] ?: message.data["channel_id"] ?: "unknown"),
                "priority" to getPriorityName(message.priority),
                "message_from" to (message.from ?: "unknown")
            )
            
            // Track event via CleverTapHelper
            CleverTapHelper.trackEvent(
                this,
                "FCM_NOTIFICATION_RECEIVED",
                eventProps
            )
            
            // Reached only if trackEvent returned without throwing.
            LogInstrumentation.d(
                TAG,
                "✅ Tracked NOTIFICATION_RECEIVED event - foreground=$isForeground, permission=$isNotificationPermissionAllowed"
            )
        } catch (e: Exception) {
            // The exception is swallowed after logging, so analytics trouble never blocks call
            // handling.
            LogInstrumentation.e(TAG, "❌ Failed to track NOTIFICATION_RECEIVED event", e)
        }
    }

    /**
     * Runs in a fixed order: dump the message to the log, record the receipt event, then choose
     * exactly one branch by action, incoming markers, type and channel. Every branch before the
     * final one returns early, so only astrologer-online-free, non-incoming, non-call-control
     * messages reach the base class.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        LogInstrumentation.d(TAG, "========================================")
        LogInstrumentation.d(TAG, "📨 FCM MESSAGE RECEIVED")
        LogInstrumentation.d(TAG, "========================================")
        
        // Log basic message properties
        LogInstrumentation.d(TAG, "📋 Message Properties:")
        LogInstrumentation.d(TAG, "  from: ${message.from}")
        LogInstrumentation.d(TAG, "  to: ${message.to}")
        LogInstrumentation.d(TAG, "  messageId: ${message.messageId}")
        LogInstrumentation.d(TAG, "  messageType: ${message.messageType}")
        LogInstrumentation.d(TAG, "  collapseKey: ${message.collapseKey}")
        LogInstrumentation.d(TAG, "  sentTime: ${message.sentTime}")
        LogInstrumentation.d(TAG, "  ttl: ${message.ttl}")
        LogInstrumentation.d(TAG, "========================================")
        
        // Log priority information (CRITICAL for background execution on Android 12+)
        LogInstrumentation.d(TAG, "📊 Message Priority:")
        // priority is the priority as delivered and originalPriority is the one the sender asked
        // for; logging both shows when a high-priority send was delivered at a lower priority.
        LogInstrumentation.d(TAG, "  priority: ${message.priority} (${getPriorityName(message.priority)})")
        LogInstrumentation.d(TAG, "  originalPriority: ${message.originalPriority} (${getPriorityName(message.originalPriority)})")
        
        // Explicitly check and log if priority is HIGH
        if (message.priority == RemoteMessage.PRIORITY_HIGH) {
            LogInstrumentation.d(TAG, "  ✅ HIGH priority - background execution allowed on Android 12+")
        } else {
            LogInstrumentation.w(TAG, "  ⚠️ NOT high priority - background execution restricted on Android 12+")
        }
        LogInstrumentation.d(TAG, "========================================")
        
        // Log notification payload if present
        message.notification?.let { notification ->
            LogInstrumentation.d(TAG, "📬 Notification Payload:")
            LogInstrumentation.d(TAG, "  title: ${notification.title}")
            LogInstrumentation.d(TAG, "  body: ${notification.body}")
            LogInstrumentation.d(TAG, "  imageUrl: ${notification.imageUrl}")
            LogInstrumentation.d(TAG, "  icon: ${notification.icon}")
            LogInstrumentation.d(TAG, "  sound: ${notification.sound}")
            LogInstrumentation.d(TAG, "  tag: ${notification.tag}")
            LogInstrumentation.d(TAG, "  color: ${notification.color}")
            LogInstrumentation.d(TAG, "  clickAction: ${notification.clickAction}")
            LogInstrumentation.d(TAG, "  channelId: ${notification.channelId}")
            LogInstrumentation.d(TAG, "========================================")
        }
        
        // Log data payload (CRITICAL for custom notification handling)
        LogInstrumentation.d(TAG, "📦 Message Data (${message.data.size} keys):")
        message.data.forEach { (key, value) ->
            LogInstrumentation.d(TAG, "  [$key] = $value")
        }
        LogInstrumentation.d(TAG, "========================================")
        
        // Track NOTIFICATION_RECEIVED event to CleverTap
        // This tracks when a push notification is received, regardless of app state
        trackNotificationReceivedEvent(message)

         // The action is read only after the receipt event is tracked, so even CALL_ENDED and
         // CALL_CANCELLED messages are recorded.
         val action = message.data["action"]
         // wzrk_cid takes precedence over channel_id: with both present, wzrk_cid is used. This
         // single value drives both the incoming-call check and the silent-channel check.
         val channelId = message.data["wzrk_cid"] ?: message.data["channel_id"]
         LogInstrumentation.d(TAG, "Notification channel ID: $channelId")

         LogInstrumentation.d(TAG, "Notification action: $action")
         LogInstrumentation.d(TAG, "Notification data keys: ${message.data.keys}")

          
          // Derive voice call hint from the action
          val isVoiceCallHint: Boolean? = when (action) {
            "INCOMING_CHAT" -> false
            "INCOMING_CALL_REQUEST" -> true
            else -> null
          }

          // Handle CALL_ENDED action - call ended normally, don't show notification
          if (action == "CALL_ENDED") {
            // CALL_ENDED needs no cleanup or display, so handling stops before any notification or
            // base-class call.
            LogInstrumentation.d(TAG, "⏭️ CALL_ENDED action received - not showing notification (call already ended)")
            return
          }

          // Handle CALL_CANCELLED action - cancel notification and close incoming call activity
          if (action == "CALL_CANCELLED") {
            // The outer try ensures that a failure in closing the activity or dismissing
            // notifications is logged, and the return after it still prevents the message from
            // being treated as an incoming call.
            LogInstrumentation.d(TAG, "📞 CALL_CANCELLED action received - cleaning up...")
            
            try {
              // Extract astroId from callCancelledData if available
              // callCancelledData is a JSON string, need to parse it
              var astroId: String? = null
              
              // callCancelledData arrives as a JSON string inside the flat FCM data map, so it
              // must be parsed separately.
              val callCancelledDataStr = message.data["callCancelledData"]
              if (callCancelledDataStr != null && callCancelledDataStr.isNotEmpty()) {
                try {
                  val callCancelledJson = JSONObject(callCancelledDataStr)
                  // Try different possible fields in callCancelledData for astrologer ID
                  astroId = when {
                    // The first key present wins, even if its value is empty: with
                    // {"astroId":"","astrologerId":"42"} the result is "", which the next step
                    // turns into null rather than falling back to "42".
                    callCancelledJson.has("astroId") -> callCancelledJson.optString("astroId")
                    callCancelledJson.has("astrologerId") -> callCancelledJson.optString("astrologerId")
                    callCancelledJson.has("agentId") -> callCancelledJson.optString("agentId")
                    else -> null
                  }
                  // An empty id is normalised to null so that closeIfRinging receives null rather
                  // than an empty string.
                  if (astroId != null && astroId.isEmpty()) astroId = null
                  
                  LogInstrumentation.d(TAG, "Extracted astroId from callCancelledData: $astroId")
                } catch (e: Exception) {
                  // A malformed payload leaves astroId null, and the code continues to
                  // closeIfRinging with null.
                  LogInstrumentation.e(TAG, "❌ Failed to parse callCancelledData: ${e.message}")
                }
              }
              
              // Close IncomingCallActivity if it's open AND in RINGING/INCOMING state
              // Verify astroId matches to ensure we're closing the correct activity
              val activityClosed = IncomingCallActivity.closeIfRinging(astroId)
              // activityClosed is the Boolean returned by IncomingCallActivity.closeIfRinging for
              // this astroId; it is used only for logging and the analytics event.
              if (activityClosed) {
                LogInstrumentation.d(TAG, "✅ Closed IncomingCallActivity (was in RINGING/INCOMING state and matched astroId)")
              } else {
                LogInstrumentation.d(TAG, "⚠️ IncomingCallActivity not closed (not in RINGING/INCOMING state, not open, or astroId mismatch)")
              }
              
              // Dismiss incoming call notification
              NotificationHelper.dismissNotificationOnly(this)
              // The notifications are dismissed whether or not the activity was closed.
              LogInstrumentation.d(TAG, "✅ Dismissed incoming call notifications")
              
              // Track CALL_CANCELLED_FCM_HANDLED event
              try {
                // This has its own try so that a tracking failure is logged separately and does
                // not report the whole cancellation as failed; notificationDismissed is always
                // sent as true, and a missing astroId is sent as the string "null".
                CleverTapHelper.trackEvent(
                  this,
                  "CALL_CANCELLED_FCM_HANDLED",
                  mapOf(
                    "activityClosed" to activityClosed,
                    "notificationDismissed" to true,
                    "astroId" to (astroId ?: "null")
                  )
                )
              } catch (e: Exception) {
                LogInstrumentation.e(TAG, "❌ Failed to track CALL_CANCELLED event: ${e.message}")
              }
              
            } catch (e: Exception) {
              LogInstrumentation.e(TAG, "❌ Error handling CALL_CANCELLED: ${e.message}", e)
            }
            // This return keeps CALL_CANCELLED messages from reaching any later branch.
            return
          }

          // Check for incoming chat/call notifications
          val isIncomingChannel = channelId == "astro_calling_channel"
          // The message counts as incoming if any one marker matches. For example, action
          // "INCOMING_CHAT" with no channel id and no incomingChatData key still qualifies,
          // because its voice-call hint is false rather than null.
          val hasIncomingPayload = message.data.containsKey("incomingChatData")
          val isIncoming = isIncomingChannel || hasIncomingPayload || (isVoiceCallHint != null)

          if (isIncoming) {
            LogInstrumentation.d(TAG, "Incoming chat notification detected (channel or payload matched)")
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // isInteractive reports whether the device is in an interactive (screen-on) state.
            val interactive = pm.isInteractive
            val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val display: Display? = try {
              dm.getDisplay(Display.DEFAULT_DISPLAY)
            } catch (_: Exception) { null }
            // When the default display cannot be obtained, displayOff is false; when its state
            // cannot be read, the result falls back to the inverse of interactive.
            val displayOff = if (display != null) {
              try {
                display.state == Display.STATE_OFF
              } catch (_: Exception) { !interactive }
            } else {
              false
            }
            val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // isDeviceLocked is treated as false if the call throws.
            val locked = try { km.isDeviceLocked } catch (_: Exception) { false }
            LogInstrumentation.d(TAG, "interactive=$interactive, displayOff=$displayOff, deviceLocked=$locked")
            // This is a var because the background path may replace it with a JSON string built
            // from the whole data map and then add the voice-call hint to it.
            var incomingChatData = message.data["incomingChatData"]
            // The caller image comes from the `ico` data key and is passed unchanged to both the
            // React Native event and the CallStyle notification.
            val callerImage = message.data["ico"]
            
            // Get timeout duration from expiryTime (FCM payload)
            val expiryTimeStr = message.data["expiryTime"]
            
            // With no expiryTime, handling ends here for incoming messages: no event, no
            // notification and no base-class call.
            if (expiryTimeStr.isNullOrEmpty()) {
              LogInstrumentation.d(TAG, "⚠️ No expiryTime provided, using default 60s timeout")
              return
            }
            
            // Parse expiryTime safely
            var timeoutDelayMs: Long = 0
            // The returns inside this try expression exit onMessageReceived itself. Example:
            // expiryTime = now + 45000 gives a delay of 45000 ms. An expired timestamp or a
            // non-numeric string stops all further handling.
            timeoutDelayMs = try {
              val expiryTimestampLong = expiryTimeStr.toLong() // Epoch time in milliseconds
              val currentTimeMillis = System.currentTimeMillis() // Epoch time in milliseconds
              val difference = expiryTimestampLong - currentTimeMillis
              
              LogInstrumentation.d(TAG, "⏱️ Timeout Calculation:")
              LogInstrumentation.d(TAG, "  expiryTime (epoch ms): $expiryTimestampLong")
              LogInstrumentation.d(TAG, "  current time (epoch ms): $currentTimeMillis")
              LogInstrumentation.d(TAG, "  difference: ${difference}ms (${difference / 1000} seconds)")
              
              if (difference <= 0) {
                LogInstrumentation.w(TAG, "  ⚠️ Delay is negative (already expired), using default 60s")
                return
              } else {
                LogInstrumentation.d(TAG, "  ✅ Using calculated delay: ${difference}ms (${difference / 1000}s)")
                difference
              }
            } catch (e: Exception) {
              LogInstrumentation.e(TAG, "❌ Failed to parse expiryTime: $expiryTimeStr", e)
              return
            }
            
            // Integer division truncates toward zero, so 45999 ms is logged as 45 seconds;
            // timeoutDelayMs itself keeps full precision for the notification timeout.
            val timeoutSeconds = timeoutDelayMs / 1000
            LogInstrumentation.d(TAG, "📊 Final timeoutDelayMs: $timeoutDelayMs ($timeoutSeconds seconds)")

            LogInstrumentation.d(TAG, "incomingChatData present=${incomingChatData != null}, callerImage=$callerImage, action=$action, isVoiceCall=$isVoiceCallHint")
            
            // CRITICAL: Check if app is in foreground and emit event to JS instead of showing notification
            val isAppInForeground = MainApplication.isAppInForeground
            LogInstrumentation.d(TAG, "📱 App state: ${if (isAppInForeground) "FOREGROUND" else "BACKGROUND"}")
            
            // In the foreground the app's own UI handles the call through React Native, so a
            // system notification is posted only if building or emitting the event throws.
            if (isAppInForeground) {
              LogInstrumentation.d(TAG, "✅ App is in foreground - emitting event to React Native")
              try {
                // Parse incomingChatData JSON or use message.data directly
                val incomingData = if (incomingChatData != null) {
                  // If incomingChatData is not valid JSON, this constructor throws, and the catch
                  // below falls through to the notification path.
                  JSONObject(incomingChatData)
                } else {
                  // Fallback: use message.data directly
                  val jsonObject = JSONObject()
                  message.data.forEach { (key, value) ->
                    jsonObject.put(key, value)
                  }
                  jsonObject
                }
                
                // optString falls back only when the key is absent, so a present but empty
                // callSessionId stays "" and does not fall back to sessionId.
                val callSessionId = incomingData.optString("callSessionId", incomingData.optString("sessionId", ""))
                val callerName = incomingData.optString("userName", incomingData.optString("callerName", "User"))
                val callerId = incomingData.optString("astroId", incomingData.optString("astrologerId", ""))
                // chatId is null when the key is absent and "" when it is present but empty, so
                // the event can tell the two apart.
                val chatId = if (incomingData.has("chatId")) incomingData.optString("chatId", "") else null
                // The action-based hint wins over the payload. With action "INCOMING_CHAT",
                // isVoiceCall is false even if the payload says true; only for other actions is
                // isVoiceCall read, then isCall, defaulting to false.
                val isVoiceCall = isVoiceCallHint ?: incomingData.optBoolean("isVoiceCall", incomingData.optBoolean("isCall", false))
                val channelName = incomingData.optString("channelName", incomingData.optString("channel", ""))
                val token = incomingData.optString("token", "")
                // This expiryTime comes from the parsed payload JSON, defaulting to 0; it is
                // separate from the top-level expiryTime used to compute timeoutDelayMs.
                val expiryTime = incomingData.optLong("expiryTime", 0L)
                // timeOut defaults to 60 when the payload lacks it.
                val timeOut = incomingData.optInt("timeOut", 60)
                val userZuid = incomingData.optLong("userZuid", 0L)
                val userUid = incomingData.optString("userUid", "")
                
                LogInstrumentation.d(TAG, "📤 Event data: callSessionId=$callSessionId, callerName=$callerName, astroId=$callerId, chatId=$chatId, isVoiceCall=$isVoiceCall, channelName=$channelName")
                
                // CRITICAL: Only emit onIncomingCall event for voice calls (action="INCOMING_CALL_REQUEST")
                // For chat requests (action="INCOMING_CHAT"), skip this event
                if (isVoiceCall) {
                  LogInstrumentation.d(TAG, "✅ Emitting onIncomingCall event to React Native (voice call)")
                  // Emit event to JS - NO notification will be shown
                  IncomingCallNotificationModule.emitIncomingCallEvent(
                    callSessionId = callSessionId,
                    callerName = callerName,
                    callerImage = callerImage,
                    callerId = callerId,
                    chatId = chatId,
                    isVoiceCall = isVoiceCall,
                    channelName = channelName,
                    token = token,
                    expiryTime = expiryTime,
                    timeOut = timeOut,
                    userZuid = userZuid,
                    userUid = userUid
                  )
                } else {
                  // A foreground chat request emits nothing, but it still reaches the return
                  // below, so no notification is posted for it either.
                  LogInstrumentation.d(TAG, "⏭️ Skipping onIncomingCall event - this is a chat request, not a voice call")
                }
               
                LogInstrumentation.d(TAG, "✅ Event emitted successfully - no notification shown")
                // Returning here also skips the astrologer-online, silent-channel and base-class
                // handling.
                return // Successfully emitted event, don't show notification
              } catch (e: Exception) {
                LogInstrumentation.e(TAG, "❌ Failed to emit event to React Native: ${e.message}", e)
                // There is no return in this catch, so execution continues into the CallStyle
                // notification path with the same incomingChatData and timeout.
                LogInstrumentation.d(TAG, "⚠️ Falling back to notification")
                // Fall through to show notification if event emission fails
              }
            }

            // Background processing via CallStyle Notification
            if (incomingChatData == null) {
              // If incomingChatData is missing, fallback to using all data in the payload
              // This ensures the notification can still be shown
              incomingChatData = "{}"
              try {
                // Try to construct JSON from all message.data
                val fallbackJson = JSONObject(message.data as Map<*, *>)
                // On success the whole data map becomes the payload; if conversion throws, "{}"
                // remains. Either string is non-blank, so only a blank incomingChatData value sent
                // by the server skips the notification below.
                incomingChatData = fallbackJson.toString()
              } catch (e: Exception) {
                // Ignore
              }
            }
            
            // Blank incoming chat data falls through to the regular notification handling
            if (!incomingChatData.isNullOrBlank()) {
              LogInstrumentation.d(TAG, "Posting CallStyle notification with incoming chat data")
              var callerName = "User"
              var astrologerId: String? = null
              try {
                val json = JSONObject(incomingChatData)
                // The caller name is read only from userName, defaulting to "User"; unlike the
                // foreground path, there is no callerName fallback. A parse failure keeps "User"
                // and a null astrologerId.
                callerName = json.optString("userName", "User")
                // astroId is preferred over astrologerId. A present but empty value yields "", not
                // null, because no empty-to-null step runs here.
                astrologerId = when {
                  json.has("astroId") -> json.optString("astroId", "")
                  json.has("astrologerId") -> json.optString("astrologerId", "")
                  else -> null
                }
              } catch (e: Exception) {
                 // Ignore
              }
              
              // CRITICAL: Add isVoiceCall hint to JSON payload
              if (isVoiceCallHint != null) {
                try {
                  val json = JSONObject(incomingChatData)
                  // The action-derived hint overwrites any isVoiceCall already in the payload. If
                  // parsing fails, the string is passed on unchanged without the hint.
                  json.put("isVoiceCall", isVoiceCallHint)
                  incomingChatData = json.toString()
                } catch (e: Exception) {
                  // Ignore
                }
              }
              
              // Use IncomingCallNotificationManager for Native Call Style
              // Pass source="fcm" to track where this notification came from
              val wasShown = IncomingCallNotificationManager.postCallStyleNotification(
                this,
                incomingChatData!!,
                callerImage,
                callerName,
                astrologerId,
                timeoutDelayMs,
                "fcm"
              )
              // wasShown is the value returned by postCallStyleNotification; false is logged as a
              // duplicate that was skipped.
              if (wasShown) {
                LogInstrumentation.d(TAG, "✅ Notification shown successfully from FCM")
              } else {
                LogInstrumentation.d(TAG, "⚠️ Notification was a duplicate (FCM), skipped")
              }
              // A posted or skipped CallStyle notification ends handling, so the base class never
              // sees incoming-call messages.
              return
            }
          }

          // Check if this is an astrologer online notification
          val notificationType = message.data["type"]
          // This type check runs only for messages that did not match the incoming markers, or
          // that did match but had blank incomingChatData in the background.
          if (notificationType == "ASTROLOGER_ONLINE_NOTIFICATION") {
            LogInstrumentation.d(TAG, "Astrologer online notification detected")
            
            // Extract notification data
            val astrologerId = message.data["astrologerId"]
            val name = message.data["name"]
            val image = message.data["image"]
            val subtext = message.data["subtext"]
            val price = message.data["price"]
            val timestampStr = message.data["timestamp"]
            // A missing or non-numeric timestamp, such as "abc", falls back to the current time.
            val timestamp = timestampStr?.toLongOrNull() ?: System.currentTimeMillis()
            
            // astrologerId, name, subtext and price are required, while image may be null; if any
            // required field is missing, a warning is logged and nothing is shown.
            if (astrologerId != null && name != null && subtext != null && price != null) {
              // Show astrologer online notification
              val shown = AstrologerOnlineNotificationManager.showAstrologerOnlineNotification(
                this,
                astrologerId,
                name,
                image,
                subtext,
                price,
                timestamp,
                "fcm"
              )
              // shown is the value returned by showAstrologerOnlineNotification; false is treated
              // as a duplicate.
              if (shown) {
                LogInstrumentation.d(TAG, "✅ Astrologer online notification shown successfully from FCM")
              } else {
                LogInstrumentation.d(TAG, "⚠️ Astrologer online notification was a duplicate (FCM), skipped")
              }
            } else {
              LogInstrumentation.w(TAG, "⚠️ Missing required fields in astrologer online notification")
            }
            // This return applies whether or not the fields were complete, so astrologer-online
            // messages never reach the base class.
            return
          }
          // A silent-channel message queues the log upload and then still continues to the
          // base-class call below.
          if (channelId == SILENT_CHANNEL) {
             LogInstrumentation.d("PushHandler", "Silent push received, triggering log upload.")
             UploadLogsWorker.enqueue(applicationContext)
          }
          // Let the base service handle all other notifications
          super.onMessageReceived(message)
    }
}
