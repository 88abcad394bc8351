/*
 * Bridges React Native to AstrologerOnlineNotificationManager. The constructor stores its
 * ReactApplicationContext in a static field, which the manager later reads to emit foreground
 * events back to JS. showNotification is callable from JS: it reads the payload map, checks the
 * required fields and hands off with source "socket". Every error is caught and logged, so JS
 * receives no result or rejection.
 */
package com.talnovex.android

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Native module to handle astrologer online notifications from React Native/Socket
 */
@Instrumented
class AstrologerOnlineNotificationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "AstroOnlineNotifModule"
    /**
     * Volatile so a context stored on one thread is seen by the manager on another; each new
     * module instance overwrites it with its own context.
     */
    @Volatile
    private var reactContextRef: ReactApplicationContext? = null

    fun getReactContext(): ReactApplicationContext? {
      return reactContextRef
    }
  }

  init {
    reactContextRef = reactContext
  }

  /**
   * JS looks the module up under this name in NativeModules.
   */
  override fun getName(): String {
    return "AstrologerOnlineNotificationModule"
  }

  /**
   * Show astrologer online notification
   * Called from React Native when socket event is received
   */
  @ReactMethod
  fun showNotification(data: ReadableMap) {
    try {
      LogInstrumentation.d(TAG, "========================================")
      LogInstrumentation.d(TAG, "showNotification called from React Native")
      LogInstrumentation.d(TAG, "========================================")

      val astrologerId = data.getString("astrologerId")
      val name = data.getString("name")
      val image = data.getString("image")
      val subTitle = data.getString("subTitle")
      val ctaText = data.getString("ctaText")
      // JS numbers arrive as doubles, and toLong drops any fraction, for example 1234.9 becomes
      // 1234, which then forms part of the dedup key.
      val timestamp = data.getDouble("timestamp").toLong()

      LogInstrumentation.d(TAG, "Astrologer: $name")
      LogInstrumentation.d(TAG, "AstroId: $astrologerId")
      LogInstrumentation.d(TAG, "SubTitle: $subTitle")
      LogInstrumentation.d(TAG, "CTAText: $ctaText")
      LogInstrumentation.d(TAG, "Timestamp: $timestamp")
      LogInstrumentation.d(TAG, "Image: ${if (image != null) "present" else "null"}")

      // image may be null; if any of the other four is missing, nothing is shown and the call just
      // returns.
      if (astrologerId == null || name == null || subTitle == null || ctaText == null) {
        LogInstrumentation.e(TAG, "❌ Missing required fields")
        return
      }

      val shown = AstrologerOnlineNotificationManager.showAstrologerOnlineNotification(
        context = reactApplicationContext,
        astrologerId = astrologerId,
        name = name,
        image = image,
        subTitle = subTitle,
        ctaText = ctaText,
        timestamp = timestamp,
        source = "socket"
      )

      // shown is false for any skip in the manager, including a missing React context, disabled
      // notifications or a failed post, not only for duplicates.
      if (shown) {
        LogInstrumentation.d(TAG, "✅ Notification shown successfully")
      } else {
        LogInstrumentation.d(TAG, "⚠️ Notification was a duplicate, skipped")
      }
    } catch (e: Exception) {
      LogInstrumentation.e(TAG, "❌ Failed to show notification: ${e.message}", e)
    }
  }
}
