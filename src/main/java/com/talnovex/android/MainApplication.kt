/*
 * Starts the app process: it builds a React Native host from the autolinked packages plus the
 * app's own native packages, loads the native libraries and the New Architecture, and wires up
 * CleverTap, orientation tracking and a screen-unlock receiver. Notification channels and the
 * Facebook SDK are then set up on background coroutines, so onCreate returns without waiting for
 * them. The class also observes the process lifecycle and keeps a foreground flag that other code
 * reads through the companion. The companion's instance and context are usable only once onCreate
 * has assigned instance.
 */
package com.talnovex.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.clevertap.android.sdk.ActivityLifecycleCallback
import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.react.CleverTapRnAPI
import com.facebook.FacebookSdk
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.newrelic.agent.android.instrumentation.Instrumented
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.wonday.orientation.OrientationActivityLifecycle

@Instrumented
class MainApplication : Application(), ReactApplication, DefaultLifecycleObserver {

  companion object {
    private const val TAG = "MainApplication"
    @Volatile
    var isAppInForeground: Boolean = false
      private set
    /**
     * This is assigned in onCreate. Reading it, or the context getter below, before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var instance: MainApplication

    @JvmStatic
    val context: Context
      get() = instance.applicationContext

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling its siblings or the
     * scope. The lazy delegate builds the scope on first use, which is the first launch in
     * onCreate.
     */
    val applicationScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    /**
     * This holds wall-clock milliseconds taken at the top of onCreate, and stays 0 until then.
     */
    var appStartTime: Long = 0L
  }


  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      // apply appends the app's packages after the autolinked ones and returns the same list, so
      // registration follows this order.
      override fun getPackages(): MutableList<ReactPackage> =
                PackageList(this).packages.apply {
                    add(SplashPackage())
                    add(UPIAppsPackage())
                    add(APKInstallerPackage())
                    add(FirebaseAnalyticsPackage())
                    add(RingtonePackage())
                    add(AppInstalledCheckerPackage())
                    add(TruecallerPackage())
                    add(SecureFlagPackage())
                    add(AuthTokenPackage())
                    add(VoiceRecorderPackage())
                    add(AudioPlayerPackage())
                    add(PendingNotificationEventsPackage())
                    add(IncomingCallNotificationPackage())
                    add(UpdateCallStatusPackage())
                    add(AgoraCallPackage())
                    add(AstrologerOnlineNotificationPackage())
                    add(FullScreenIntentPermissionPackage())
                    add(PerformanceMonitorPackage())
                    add(InCallPackage())
                    add(InstallReferrerPackage())
                    add(NativeLogInterceptorPackage())
                    add(NotificationDismissPackage())
                }

      override fun getJSMainModuleName(): String = "index"

      // Returning false turns off developer support such as the dev menu and loading from a
      // packager.
      override fun getUseDeveloperSupport(): Boolean = false

      // These flags are meant to agree with the DefaultNewArchitectureEntryPoint.load() call in
      // onCreate.
      override val isNewArchEnabled: Boolean = true
      override val isHermesEnabled: Boolean = true
    }

  /**
   * This custom getter calls getDefaultReactHost on every access, passing the host built above.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  /**
   * The type stays nullable because it is null before onCreate and holds whatever
   * getDefaultInstance returns.
   */
  var cleverTapDefaultInstance: CleverTapAPI? = null

  override fun onCreate() {
    // Track app start time
    appStartTime = System.currentTimeMillis()

    // Register CleverTap activity lifecycle callbacks
    ActivityLifecycleCallback.register(this)

    // The explicit super<Application> qualifier picks Application's onCreate among the supertypes.
    super<Application>.onCreate()
    // From here on, the companion's context getter works.
    instance = this

    CleverTapRnAPI.initReactNativeIntegration(this)
    
    // Load native libraries
    val supportedAbis = Build.SUPPORTED_ABIS?.joinToString(", ") ?: "unknown"
    // The ABI list is logged up front so both catch branches below can include it when native
    // loading fails.
    Log.d(TAG, "Device supported ABIs: $supportedAbis")
    
    // SoLoader has to be initialised before the New Architecture entry point loads its native
    // code. Any failure is logged and startup carries on without rethrowing.
    try {
      SoLoader.init(this, OpenSourceMergedSoMapping)
      
      // Load New Architecture (TurboModules + Fabric)
      DefaultNewArchitectureEntryPoint.load()
      Log.d(TAG, "New Architecture loaded successfully")
    } catch (e: UnsatisfiedLinkError) {
      // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch branch.
      Log.e(TAG, "Failed to load native libraries. Device ABIs: $supportedAbis. Error: ${e.message}", e)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to initialize SoLoader or New Architecture. Device ABIs: $supportedAbis. Error: ${e.message}", e)
    }

    // Register orientation listener
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance())

    // Initialize CleverTap
    cleverTapDefaultInstance = CleverTapAPI.getDefaultInstance(this)
    
    // Register ProcessLifecycleOwner observer for foreground/background tracking
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    Log.d(TAG, "✅ ProcessLifecycleOwner observer registered")

    // USER_PRESENT reaches only receivers registered at run time (API 26+), so the unlock re-show of a
    // pending incoming call is registered here for the life of the process.
    ContextCompat.registerReceiver(this, ScreenUnlockReceiver(), IntentFilter(Intent.ACTION_USER_PRESENT),
      ContextCompat.RECEIVER_NOT_EXPORTED)

    // Create notification channels off the main thread
    applicationScope.launch(Dispatchers.IO) {
      // A single try wraps the whole channel setup, so an exception at any step skips every
      // channel not yet created.
      try {
        // Notification channels exist only from API 26, so on older devices nothing in this block
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val downloadsChannel = NotificationHelper2.createDownloadsChannel()
          val notificationManager = getSystemService(NotificationManager::class.java)
          notificationManager.createNotificationChannel(downloadsChannel)
          
          // Create dedicated channel with astro_calling sound
          val astroCallingChannel = NotificationHelper2.createAstroCallingChannel()
          
          // Set astro_calling sound explicitly on channel
          val soundUri = Uri.parse("android.resource://${getPackageName()}/raw/astro_calling")
          // These attributes play the sound as a notification sonification rather than as media.
          val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
          
          Log.d(TAG, "Creating astro_calling_channel with sound URI: $soundUri")
          astroCallingChannel.setSound(soundUri, audioAttributes)
          
          // Keep other channel settings
          astroCallingChannel.enableVibration(true)
          // The vibration pattern is 0 ms wait, 1000 ms on, 500 ms off, then 1000 ms on.
          astroCallingChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
          // setAllowBubbles is available only from API 29.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            astroCallingChannel.setAllowBubbles(true)
          }
          NotificationHelper2.setChannelImportanceHigh(astroCallingChannel)
          astroCallingChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
          NotificationHelper2.enableChannelLights(astroCallingChannel)
          NotificationHelper2.setChannelLightColor(astroCallingChannel)
          NotificationHelper2.setBypassDnd(astroCallingChannel)
          astroCallingChannel.setShowBadge(true)
          NotificationHelper2.setFullScreenAlertDescription(astroCallingChannel)
          
          // Every setting is applied before this call because, once a channel exists, Android
          // keeps the user-facing settings such as sound and importance, and later calls can't
          // change them.
          notificationManager.createNotificationChannel(astroCallingChannel)
          Log.d(TAG, "astro_calling_channel created successfully")

          // Create FSI channel used for full-screen intents.
          val fsiChannel = NotificationHelper2.createFullScreenChannel()
          NotificationHelper2.setFullScreenAlertDescription(fsiChannel)
          // Ensure vibration and badge enabled
          fsiChannel.enableVibration(true)
          fsiChannel.setShowBadge(true)
          // Make sure lockscreen visibility is public so FSI can display on locked devices
          fsiChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
          // Allow bypassing Do Not Disturb
          try {
            // This inner try means a failure to set the DND bypass still lets the full-screen
            // channel be created.
            NotificationHelper2.setBypassDnd(fsiChannel)
          } catch (_: Throwable) {
            // Be tolerant to any runtime issues creating DND bypass policy
          }
          
          // Set sound if possible (may throw on some devices)
          try {
            // The same raw astro_calling sound as the channel above is set here. A failure is
            // swallowed so the channel is still created without it.
            fsiChannel.setSound(
              Uri.parse("android.resource://${packageName}/raw/astro_calling"),
              AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            )
          } catch (_: Exception) {
            // Ignore sound setup errors on some devices
          }
          
          // As with the previous channel, all settings must be in place before this first creation
          // call.
          notificationManager.createNotificationChannel(fsiChannel)
          Log.d(TAG, "astro_calling_fsi channel created successfully")
        }
      } catch (e: Exception) {
        Log.e(TAG, "Failed to create notification channel", e)
      }
    }

    // Initialize Facebook SDK
    applicationScope.launch(Dispatchers.IO) {
      try {
        // The callback runs once initialisation finishes and only logs the SDK version. Errors
        // thrown by the call itself are caught and logged below.
        FacebookSdk.sdkInitialize(applicationContext, object : FacebookSdk.InitializeCallback {
          override fun onInitialized() {
            Log.d(TAG, "Facebook SDK initialized: ${FacebookSdk.getSdkVersion()}")
          }
        })
      } catch (e: Exception) {
        Log.e(TAG, "Failed to initialize Facebook SDK", e)
      }
    }
  }

  /**
   * ProcessLifecycleOwner calls this when the first activity of the process starts.
   */
  override fun onStart(owner: LifecycleOwner) {
    // This is called when the app enters the foreground
    isAppInForeground = true
    Log.d(TAG, "✅ App moved to FOREGROUND (ProcessLifecycleOwner.onStart)")
  }

  /**
   * ProcessLifecycleOwner calls this a short while after the last activity stops, so quick
   * activity switches don't flip the flag.
   */
  override fun onStop(owner: LifecycleOwner) {
    // This is called when the app enters the background
    isAppInForeground = false
    Log.d(TAG, "❌ App moved to BACKGROUND (ProcessLifecycleOwner.onStop)")
  }
}
