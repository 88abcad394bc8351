/*
 * Exposes enableSecure to JavaScript as the SecureFlag module, records the choice in
 * SecureFlagState and then sets or clears FLAG_SECURE on the current activity's window on the UI
 * thread.
 */
package com.talnovex.android

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SecureFlagModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "SecureFlag"

  @ReactMethod
  fun enableSecure(enable: Boolean) {
    // Store the state globally so new activities can read it
    SecureFlagState.isEnabled = enable

    // With no current activity only SecureFlagState changes and no window is touched.
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      if (enable) {
        // Passing FLAG_SECURE as both value and mask changes only that bit.
        activity.window.setFlags(
          WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE
        )
      } else {
        activity.window.clearFlags(
          WindowManager.LayoutParams.FLAG_SECURE
        )
      }
    }
  }
}
