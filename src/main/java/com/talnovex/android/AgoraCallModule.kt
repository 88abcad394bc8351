package com.talnovex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native module for controlling [AgoraCallService] from JS.
 *
 * JavaScript can call these methods via:
 * ```
 * import { NativeModules } from 'react-native';
 * const { AgoraCallModule } = NativeModules;
 * await AgoraCallModule.prewarm();
 * await AgoraCallModule.joinCall(token, channel, ...);
 * ```
 */
class AgoraCallModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "AgoraCallModule"
    @Volatile private var moduleInstance: AgoraCallModule? = null

    /**
     * Emits AUDIO_ROUTE_CHANGED event to React Native.
     * Called when the AUDIO_ROUTE_CHANGED broadcast is received.
     *
     * @param route Current audio route
     * @param isBluetoothAvailable Whether a Bluetooth audio device is currently available
     */
    fun emitAudioRouteChanged(route: String, isBluetoothAvailable: Boolean) {
      // With no live module, the event is dropped and only a warning is logged. Nothing is queued
      // for later delivery.
      moduleInstance?.let { module ->
        try {
          val params = Arguments.createMap().apply {
            putString("route", route)
            putBoolean("isBluetoothAvailable", isBluetoothAvailable)
          }
          module.sendEvent("AUDIO_ROUTE_CHANGED", params)
          AstroLog.d(TAG, "✅ Emitted AUDIO_ROUTE_CHANGED event to RN: route=$route")
          // sendEvent catches its own errors, so this tracking call runs even when the JS emit did
          // not happen.
          CleverTapHelper.trackEvent(
            module.reactApplicationContext,
            "EVENT_CALL_OVERLAY_SCREEN_CTA_CLICKED",
            mapOf("STATUS" to InCallModule.getCallStatusForCleverTap(), "TYPE" to "SPEAKER")
          )
        } catch (e: Exception) {
          AstroLog.e(TAG, "Failed to emit AUDIO_ROUTE_CHANGED event to RN", e)
        }
      } ?: run {
        AstroLog.w(TAG, "Cannot emit AUDIO_ROUTE_CHANGED: moduleInstance is null (RN not ready)")
      }
    }

    /**
     * Emits MUTE_STATE_CHANGED event to React Native.
     * Called when the MUTE_STATE_CHANGED broadcast is received.
     *
     * @param isMuted Current mute state
     */
    fun emitMuteStateChanged(isMuted: Boolean) {
      moduleInstance?.let { module ->
        try {
          val params = Arguments.createMap().apply {
            putBoolean("isMuted", isMuted)
          }
          module.sendEvent("MUTE_STATE_CHANGED", params)
          AstroLog.d(TAG, "✅ Emitted MUTE_STATE_CHANGED event to RN: isMuted=$isMuted")
          CleverTapHelper.trackEvent(
            module.reactApplicationContext,
            "EVENT_CALL_OVERLAY_SCREEN_CTA_CLICKED",
            mapOf("STATUS" to InCallModule.getCallStatusForCleverTap(), "TYPE" to "MIC")
          )
        } catch (e: Exception) {
          AstroLog.e(TAG, "Failed to emit MUTE_STATE_CHANGED event to RN", e)
        }
      } ?: run {
        AstroLog.w(TAG, "Cannot emit MUTE_STATE_CHANGED: moduleInstance is null (RN not ready)")
      }
    }

    /**
     * Emits NETWORK_QUALITY_CHANGED event to React Native.
     */
    fun emitNetworkQualityChanged(quality: Int, uid: Int, txQuality: Int, rxQuality: Int) {
      // Unlike route and mute changes, network quality updates are only emitted and never tracked.
      moduleInstance?.let { module ->
        try {
          val params = Arguments.createMap().apply {
            putInt("quality", quality)
            putInt("uid", uid)
            putInt("txQuality", txQuality)
            putInt("rxQuality", rxQuality)
          }
          module.sendEvent("NETWORK_QUALITY_CHANGED", params)
          AstroLog.d(TAG, "✅ Emitted NETWORK_QUALITY_CHANGED event to RN: quality=$quality")
        } catch (e: Exception) {
          AstroLog.e(TAG, "Failed to emit NETWORK_QUALITY_CHANGED event to RN", e)
        }
      } ?: run {
        AstroLog.w(TAG, "Cannot emit NETWORK_QUALITY_CHANGED: moduleInstance is null (RN not ready)")
      }
    }
  }

  /**
   * BroadcastReceiver forwarding audio route, mute state and network quality broadcasts to JS
   */
  private val audioRouteReceiver = object : BroadcastReceiver() {
    // A null intent or an action not listed in the filter is ignored.
    override fun onReceive(context: Context?, intent: Intent?) {
      intent?.let {
        when (it.action) {
          "com.talnovex.android.AUDIO_ROUTE_CHANGED" -> {
            // A missing route extra falls back to "HANDSET", the same default that
            // getCurrentAudioRoute uses.
            val route = it.getStringExtra("route") ?: "HANDSET"
            val isBluetoothAvailable = it.getBooleanExtra("isBluetoothAvailable", false)
            emitAudioRouteChanged(route, isBluetoothAvailable)
          }
          "com.talnovex.android.MUTE_STATE_CHANGED" -> {
            val isMuted = it.getBooleanExtra("isMuted", false)
            emitMuteStateChanged(isMuted)
          }
          "com.talnovex.android.NETWORK_QUALITY" -> {
            // Missing extras become 0, so JS cannot tell an absent value from a reported 0.
            val quality = it.getIntExtra("quality", 0)
            val uid = it.getIntExtra("uid", 0)
            val txQuality = it.getIntExtra("txQuality", 0)
            val rxQuality = it.getIntExtra("rxQuality", 0)
            emitNetworkQualityChanged(quality, uid, txQuality, rxQuality)
          }
        }
      }
    }
  }

  init {
    // Set before the receiver is registered, so a broadcast delivered right after registration
    // finds a module to emit through.
    moduleInstance = this
    
    // Register receiver for audio route, mute state and network quality broadcasts
    try {
      val filter = IntentFilter().apply {
        addAction("com.talnovex.android.AUDIO_ROUTE_CHANGED")
        addAction("com.talnovex.android.MUTE_STATE_CHANGED")
        addAction("com.talnovex.android.NETWORK_QUALITY")
      }
      
      // Android 13+ requires an explicit export flag
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        reactContext.registerReceiver(audioRouteReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        ContextCompat.registerReceiver(reactContext, audioRouteReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
      }
    } catch (e: Exception) {
      // A registration failure is only logged. The module still loads, but none of these events
      // reach JS.
      AstroLog.e(TAG, "Failed to register audio route receiver", e)
    }
  }

  /**
   * Never throws to the caller. The "sent" log line is written even when no emitter was returned.
   */
  private fun sendEvent(eventName: String, params: com.facebook.react.bridge.WritableMap) {
    try {
      val emitter = reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      
      if (emitter != null) {
        emitter.emit(eventName, params)
      }
      
      AstroLog.d(TAG, "Event '$eventName' sent to RN")
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to send event '$eventName' to RN", e)
    }
  }

  override fun getName(): String = "AgoraCallModule"

  // =====================
  // Public methods for JS
  // =====================

  /**
   * Prewarm the AgoraCallService without joining yet.
   */
  @ReactMethod
  fun prewarm(promise: Promise) {
    try {
      val svcIntent = Intent(reactContext, AgoraCallService::class.java).apply {
        // Uses plain startService, unlike JOIN, so the service is not required to enter the
        // foreground for this action.
        action = "com.talnovex.android.agora.PREWARM"
      }
      reactContext.startService(svcIntent)
      // Resolves once the intent is handed to the system, not when the service has handled it.
      promise.resolve(true)
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to prewarm AgoraCallService", e)
      promise.reject("AGORA_PREWARM_FAILED", e.message, e)
    }
  }

  /**
   * Begin the call: sends a JOIN intent to AgoraCallService.
   *
   * @param token Agora token
   * @param channel Agora channel
   * @param interactionId Interaction ID
   * @param notificationData Notification data string
   * @param callerImage Caller image
   * @param astroId Astro ID
   */
  @ReactMethod
  fun joinCall(
    token: String,
    channel: String,
    interactionId: String?,
    notificationData: String?,
    callerImage: String?,
    astroId: String?,
    promise: Promise
  ) {
    try {
      val svcIntent = Intent(reactContext, AgoraCallService::class.java).apply {
        action = "com.talnovex.android.agora.JOIN"
        putExtra("token", token)
        putExtra("channel", channel)
        // Blank optional values are left out entirely, so the service sees them as absent rather
        // than empty.
        if (!interactionId.isNullOrBlank()) {
          putExtra("interactionId", interactionId)
        }
        if (!notificationData.isNullOrBlank()) {
          putExtra("notification_data", notificationData)
        }
        if (!callerImage.isNullOrBlank()) {
          putExtra("caller_image", callerImage)
        }
        if (!astroId.isNullOrBlank()) {
          putExtra("astro_id", astroId)
        }
      }
      
      // From Android 8, startForegroundService lets the service start from the background. The
      // service must then call startForeground shortly after, or the system stops it.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        reactContext.startForegroundService(svcIntent)
      } else {
        reactContext.startService(svcIntent)
      }
      
      promise.resolve(true)
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to start AgoraCallService JOIN", e)
      promise.reject("AGORA_JOIN_FAILED", e.message, e)
    }
  }

  /**
   * End the call: sends a LEAVE intent to AgoraCallService.
   */
  @ReactMethod
  fun leaveCall(promise: Promise) {
    try {
      val svcIntent = Intent(reactContext, AgoraCallService::class.java).apply {
        action = "com.talnovex.android.agora.LEAVE"
      }
      reactContext.startService(svcIntent)
      promise.resolve(true)
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to leave call", e)
      promise.reject("AGORA_LEAVE_FAILED", e.message, e)
    }
  }

  /**
   * Stop the call service.
   */
  @ReactMethod
  fun stop(promise: Promise) {
    try {
      val svcIntent = Intent(reactContext, AgoraCallService::class.java).apply {
        action = "com.talnovex.android.agora.STOP"
      }
      reactContext.startService(svcIntent)
      promise.resolve(true)
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to stop call service", e)
      promise.reject("AGORA_STOP_FAILED", e.message, e)
    }
  }

  /**
   * Check if Agora call service is active
   */
  @ReactMethod
  fun isActive(promise: Promise) {
    try {
      val active = AgoraCallService.isActive()
      promise.resolve(active)
    } catch (e: Exception) {
      promise.reject("AGORA_IS_ACTIVE_FAILED", e.message, e)
    }
  }

  /**
   * Change audio route by sending a CHANGE_AUDIO_ROUTE broadcast within this app's package.
   *
   * @param route Target route
   */
  @ReactMethod
  fun changeAudioRoute(route: String, promise: Promise) {
    try {
      val intent = Intent("com.talnovex.android.CHANGE_AUDIO_ROUTE").apply {
        // setPackage limits delivery to receivers inside this app.
        setPackage(reactContext.packageName)
        putExtra("route", route)
      }
      reactContext.sendBroadcast(intent)
      
      // Resolves as soon as the broadcast is sent. The resulting route arrives later as an
      // AUDIO_ROUTE_CHANGED event.
      promise.resolve(true)
      AstroLog.d(TAG, "📡 Audio route change broadcast sent: $route")
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to change audio route", e)
      promise.reject("CHANGE_AUDIO_ROUTE_FAILED", e.message, e)
    }
  }

  /**
   * Get the current audio route state from SharedPreferences, defaulting to "HANDSET".
   */
  @ReactMethod
  fun getCurrentAudioRoute(promise: Promise) {
    try {
      val sharedPref = reactContext.getSharedPreferences("agora_call_prefs", android.content.Context.MODE_PRIVATE)
      // getString is typed nullable, so the elvis keeps the resolved value non-null.
      val route = sharedPref.getString("current_audio_route", "HANDSET") ?: "HANDSET"
      
      promise.resolve(route)
      AstroLog.d(TAG, "🔍 Current audio route: $route")
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to get current audio route", e)
      promise.reject("GET_AUDIO_ROUTE_FAILED", e.message, e)
    }
  }

  /**
   * Toggle microphone mute/unmute by sending a TOGGLE_MUTE broadcast within this app's package.
   */
  @ReactMethod
  fun toggleMute(promise: Promise) {
    try {
      val intent = Intent("com.talnovex.android.TOGGLE_MUTE").apply {
        setPackage(reactContext.packageName)
      }
      reactContext.sendBroadcast(intent)
      
      // Resolves before the new state is known. The outcome is reported through
      // MUTE_STATE_CHANGED.
      promise.resolve(true)
      AstroLog.d(TAG, "📡 Mute toggle broadcast sent")
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to toggle mute", e)
      promise.reject("TOGGLE_MUTE_FAILED", e.message, e)
    }
  }

  /**
   * Get the current mic mute state from AgoraCallService.
   */
  @ReactMethod
  fun getIsMuted(promise: Promise) {
    try {
      val isMuted = AgoraCallService.getIsMuted(reactContext)
      
      promise.resolve(isMuted)
      AstroLog.d(TAG, "🔍 Current mute state: $isMuted")
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to get mute state", e)
      promise.reject("GET_MUTE_STATE_FAILED", e.message, e)
    }
  }

  /**
   * Check whether Bluetooth SCO or A2DP audio is currently on.
   */
  @ReactMethod
  fun isBluetoothAvailable(promise: Promise) {
    try {
      val audioManager = reactContext.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
      // Reflects whether Bluetooth audio is currently routed, not whether a device is merely
      // paired.
      val hasBluetooth = audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn

      promise.resolve(hasBluetooth)
      AstroLog.d(TAG, "🔍 Bluetooth available check: $hasBluetooth")
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to check bluetooth availability", e)
      promise.reject("BLUETOOTH_CHECK_FAILED", e.message, e)
    }
  }

  /**
   * The static reference is cleared first, so emits arriving during teardown are dropped instead
   * of using this module. React Native 0.76 calls invalidate() when it tears the module down.
   */
  override fun invalidate() {
    super.invalidate()
    moduleInstance = null
    
    // Unregister receiver
    try {
      // If registration failed in init, unregisterReceiver throws IllegalArgumentException, which
      // is logged here.
      reactContext.unregisterReceiver(audioRouteReceiver)
    } catch (e: Exception) {
      AstroLog.e(TAG, "Failed to unregister audio route receiver", e)
    }
  }
}
