package com.talnovex.android

import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.talnovex.android.R

@Instrumented
class MainActivity : ReactActivity() {
  private var isHideRequested = false
  private var splashContainer: ViewGroup? = null

  /**
   * Returns the name of the main component registered from JavaScript. This is
   * used to schedule rendering of the component.
   */
  override fun getMainComponentName(): String = "TezRummy"

  /**
   * Dismisses CleverTap push template notifications after they are clicked
   */
  private fun dismissCleverTapPushTemplateNotification() {
    val intent = intent
    if (intent != null) {
      val extras = intent.extras
      if (extras != null) {
        val actionId = extras.getString("actionId")
        val isAutoCancel: Boolean
        var notificationId = -1
        if (actionId != null) {
          LogInstrumentation.d(
            "MainActivity CT",
            "dismissCleverTapPushTemplateNotification ACTION_ID $actionId"
          )
          isAutoCancel = extras.getBoolean("autoCancel", true)
          notificationId = extras.getInt("notificationId", -1)
        } else {
          isAutoCancel = true
        }
        val dismissOnClick = extras.getString("pt_dismiss_on_click", "")
        if (isAutoCancel && notificationId > -1 && (dismissOnClick == null || dismissOnClick.isEmpty())) {
          (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
        }
      }
    }

    intent?.extras?.let {
      if (it.containsKey("pt_id")) {
        val pt_id = it.get("pt_id")
        if (pt_id == "pt_rating") {
          val managerCompat = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
          managerCompat.cancel(it.get("notificationId") as Int)
        }
      }
    }

    intent?.extras?.let {
      if (it.containsKey("pt_id")) {
        val pt_id = it.get("pt_id")
        if (pt_id == "pt_product_display") {
          val managerCompat = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
          managerCompat.cancel(it.get("notificationId") as Int)
        }
      }
    }
  }

  /**
   * Hiding the Default Splash Screen
   */
  private fun hideSplash() {
    splashContainer?.visibility = View.GONE
  }

  /**
   * Hiding Screen Status Bar
   */
  private fun hideStatusBar() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
      window.decorView.systemUiVisibility =
        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN)
    } else {
      window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
      )
    }
  }

  /**
   * In order to set the Status Bar Transparent
   */
  private fun makeStatusBarTransparent() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      window.statusBarColor = Color.TRANSPARENT
    } else {
      @Suppress("DEPRECATION")
      window.statusBarColor = Color.TRANSPARENT
    }
  }

  /**
   * Initializing or Setting Splash Screen Programmatically
   */
  private fun setupSplash() {
    val splashView = LayoutInflater.from(this)
      .inflate(R.layout.launch_screen, null)
    splashView.elevation = 1000f
    splashView.bringToFront()
    addContentView(
      splashView,
      ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    )

    splashContainer = splashView.findViewById(R.id.splash_container)
  }

  /**
   * Showing Screen Status Bar
   */
  private fun showStatusBar() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(true)
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  /**
   * Method to set user properties in google analytics
   */
  private fun setUserProperties() {
    val reactHost = reactActivityDelegate.reactHost
    val reactContext: ReactContext? = reactHost?.currentReactContext
    if (reactContext == null) {
      reactHost?.addReactInstanceEventListener(object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          reactHost?.removeReactInstanceEventListener(this)
          applyUserProperties(context)
        }
      })
      return
    }
    applyUserProperties(reactContext)
  }

  private fun applyUserProperties(reactContext: ReactContext?) {
    val module: FirebaseAnalyticsModule? = reactContext?.getNativeModule(FirebaseAnalyticsModule::class.java)
    module?.setUserProperty("ct_packageName", packageName)
    module?.getAppInstanceIdNative {
        if (!TextUtils.isEmpty(it)) {
          module.setUserProperty("firebaseInstanceId", it)
        }
      }
  }

  /**
   * The first method to called after activity create
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(null)
    isMainActivityCreated = true
    LogInstrumentation.d("MAIN_ACTIVITY", "✅ MainActivity created (exists in memory)")
    // Set the navigation bar color to the theme color
    window.navigationBarColor = ContextCompat.getColor(this, R.color.themeColor)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    makeStatusBarTransparent() 
    setupSplash()
    setUserProperties()

  }

  /**
   * Override onDestroy to track when MainActivity is destroyed
   */
  override fun onDestroy() {
    isMainActivityCreated = false
    isMainActivityVisible = false
    LogInstrumentation.d("MAIN_ACTIVITY", "❌ MainActivity destroyed (no longer exists)")
    super.onDestroy()
  }

  /**
   * Call this method from JavaScript to hide the splash immediately.
   */
  fun onHideRequestedFromRN() {
      LogInstrumentation.d("MAIN_ACTIVITY", "hide: Calling onHideRequestedFromRN")
      isHideRequested = true
      hideSplash()
  }

  /**
   * Method on ressume activity
   */
  override fun onResume() {
    super.onResume()
    isMainActivityVisible = true
    LogInstrumentation.d("MAIN_ACTIVITY", "✅ RN app now VISIBLE (MainActivity.onResume)")

    dismissCleverTapPushTemplateNotification()

    // Launch pending incoming call activity immediately when bringing app to foreground
    IncomingCallNotificationManager.launchActivityIfPending(this)

    // Re-apply FLAG_SECURE on every resume while secure mode is enabled
    if (SecureFlagState.isEnabled) {
      runOnUiThread { window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE) }
    }
  }

  override fun onPause() {
    super.onPause()
    isMainActivityVisible = false
    LogInstrumentation.d("MAIN_ACTIVITY", "❌ RN app now HIDDEN (MainActivity.onPause - another activity on top or backgrounded)")
  }

  /**
   * Method will handle new intents from notification click
   */
  public override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (applicationContext as? MainApplication)?.cleverTapDefaultInstance?.pushNotificationClickedEvent(intent.extras)
    }

    // Handle INCOMING_CHAT_ACTION from notification action buttons
    if (intent.action == "INCOMING_CHAT_ACTION") {
      LogInstrumentation.d("MainActivity", "✅ App opened from notification action (already handled by trampoline)")
    }
  }

  companion object {
    private const val TAG = "MAIN_ACTIVITY"

    // Instance tracking - true when MainActivity exists in memory
    @Volatile
    private var isMainActivityCreated = false

    // Visibility tracking - true when React Native app is actually in foreground (onResume called)
    @Volatile
    private var isMainActivityVisible = false

    /**
     * Check if MainActivity exists
     * Returns true if MainActivity has been created (even if backgrounded)
     * Thread-safe method that can be called from anywhere
     */
    fun doesMainActivityExist(): Boolean = isMainActivityCreated

    /**
     * Whether the React Native app is actually in foreground (onResume vs onPause).
     * Thread-safe.
     */
    fun isRNAppVisible(): Boolean = isMainActivityVisible

    /**
     * Alias of [isRNAppVisible].
     */
    fun isAppInForeground(): Boolean = isMainActivityVisible
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
      super.onWindowFocusChanged(hasFocus)
      if (hasFocus && SecureFlagState.isEnabled) {
          window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
              WindowManager.LayoutParams.FLAG_SECURE)
      }
  }
  override fun onConfigurationChanged(newConfig: Configuration) {
      super.onConfigurationChanged(newConfig)

      // Create an intent to broadcast the configuration change
      val themeChangeIntent = Intent("onConfigurationChanged")
      themeChangeIntent.putExtra("newConfig", newConfig)
      // Send the broadcast
      sendBroadcast(themeChangeIntent)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    (reactActivityDelegate.reactHost?.currentReactContext
      ?.getNativeModule(TruecallerModule::class.java))
      ?.handleActivityResult(requestCode, resultCode, data)
  }
}
