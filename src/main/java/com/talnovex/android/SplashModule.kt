/*
 * Bridges splash handling between JavaScript and MainActivity: hide forwards a request to the
 * activity on the UI thread and settles the promise, and sendVideoCompleteEvent pushes the
 * video-complete event to JavaScript listeners.
 */
package com.talnovex.android

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@ReactModule(name = "SplashModule")
@Instrumented
class SplashModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "SplashModule"
    }

    // Hide splash screen
    @ReactMethod
    fun hide(promise: Promise) {
        LogInstrumentation.d("SplashModule", "hide");
      // The safe cast yields null when no activity is current or when it is not a MainActivity,
      // and either case rejects.
      val activity = reactApplicationContext.currentActivity as? MainActivity
      if (activity == null) {
        promise.reject("ERROR", "Main activity is not available")
        return
      }
      activity.runOnUiThread {
        try {
          activity.onHideRequestedFromRN()
          // Resolves with true only if onHideRequestedFromRN returns without throwing; otherwise
          // the exception message rejects.
          promise.resolve(true)
        } catch (e: Exception) {
          promise.reject("ERROR", e.message)
        }
      }
    }

    fun sendVideoCompleteEvent() {
        reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(SplashEventConstants.SPLASH_VIDEO_COMPLETED, null)
    }

    /**
     * Empty stubs so JavaScript listener registration has native methods to call; they keep no
     * state.
     */
    @ReactMethod
      fun addListener(eventName: String) {}

      @ReactMethod
      fun removeListeners(count: Int) {}
}
