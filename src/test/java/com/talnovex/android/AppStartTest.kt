/*
 * Exercises the app's start-up path: the MainApplication that Robolectric creates, then
 * MainActivity driven through an ActivityController, with the React activity delegate replaced by
 * ShadowReactActivityDelegate. All tests share the application object and some global state:
 * SecureFlagState, MainApplication.isAppInForeground and the shadow's static host. For that reason
 * tearDown destroys the activity and resets the secure flag, and the Truecaller test clears the
 * host in a finally block. Native modules are built straight from their packages against
 * RecordingReactContext, and their answers are read through FakePromise.
 */
package com.talnovex.android

import android.app.Application
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.startup.InitializationProvider
import com.clevertap.react.CleverTapPackage
import com.facebook.FacebookSdk
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.shell.MainReactPackage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import com.truecaller.android.sdk.oAuth.TcSdk
import java.lang.reflect.Proxy
import org.wonday.orientation.OrientationActivityLifecycle
import org.wonday.orientation.OrientationPackage

/** MainApplication's start and MainActivity's splash, resume and configuration jobs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReactActivityDelegate::class])
class AppStartTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private var main: ActivityController<MainActivity>? = null

  @After
  fun tearDown() {
    main?.destroy()
    // SecureFlagState is static, so a test that turns it on would otherwise leave FLAG_SECURE on
    // the next test's activity.
    SecureFlagState.isEnabled = false
  }

  /**
   * setup() runs create, start, postCreate, resume and visible; the controller is kept so tearDown
   * and later steps can drive the lifecycle further.
   */
  private fun startMain(): MainActivity {
    main = Robolectric.buildActivity(MainActivity::class.java).setup()
    return main!!.get()
  }

  @Test
  fun startCreatesChannelsRegistersLifecycleCallbacksAndTracksForeground() {
    val nm = app.getSystemService(NotificationManager::class.java)
    // Polls for up to ten seconds, in 20 ms steps, until the call channel exists and the Facebook
    // SDK reports it is initialised; past the deadline the assertions below report whatever is
    // still missing.
    val end = System.currentTimeMillis() + 10_000
    while ((nm.getNotificationChannel("astro_calling_fsi") == null || !FacebookSdk.isInitialized()) && System.currentTimeMillis() < end) Thread.sleep(20)

    assertNotNull(app.cleverTapDefaultInstance)
    assertTrue(FacebookSdk.isInitialized())

    assertNotNull(nm.getNotificationChannel("downloads"))
    val calling = nm.getNotificationChannel("astro_calling_channel")
    assertEquals("android.resource://com.talnovex.android/raw/astro_calling", calling.sound.toString())
    assertEquals(NotificationManager.IMPORTANCE_HIGH, calling.importance)
    assertNotNull(nm.getNotificationChannel("astro_calling_fsi"))
    // Application has no public getter for its registered callbacks, so the private list is read
    // by reflection.
    val callbacks = ReflectionHelpers.getField<List<Any>>(app, "mActivityLifecycleCallbacks")
    assertTrue(callbacks.any { it is OrientationActivityLifecycle })
    assertTrue(callbacks.any { it.javaClass.name.startsWith("com.clevertap.android.sdk.ActivityLifecycleCallback") })

    // Starting the androidx-startup provider runs its initializers, including
    // ProcessLifecycleOwner's, so process start events can reach the application once an activity
    // starts; until then the flag stays false.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talnovex.android.androidx-startup")
    assertFalse(MainApplication.isAppInForeground)
    startMain()
    // Runs pending main-thread messages before the flag is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(MainApplication.isAppInForeground)
  }

  @Test
  fun splashShowsOverTheRootUntilSplashModuleHidesIt() {
    val activity = startMain()
    val splash = activity.findViewById<View>(R.id.splash_container)
    assertEquals(View.VISIBLE, splash.visibility)
    val js = RecordingReactContext(activity)
    // Resuming the host gives the context a current activity, which the splash module needs to
    // reach the splash view.
    js.onHostResume(activity)
    val promise = FakePromise()

    (SplashPackage().createNativeModules(js).single() as SplashModule).hide(promise)
    // Idling lets any UI work queued by hide run before the visibility and the promise are
    // checked.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(View.GONE, splash.visibility)
    assertEquals(true, promise.value)
  }

  @Test
  fun resumeReappliesSecureFlagAndLaunchesPendingIncomingCall() {
    val activity = startMain()
    // Pausing and stopping first means the call notification is posted while the activity is in
    // the background; the restart and resume then take the path that reapplies FLAG_SECURE and
    // launches the pending call.
    main!!.pause().stop()
    // The payload expires a minute ahead, so it is still valid when the activity resumes.
    val data = JSONObject().put("astroId", "a9").put("expiryTime", System.currentTimeMillis() + 60_000).toString()
    assertTrue(IncomingCallNotificationManager.postCallStyleNotification(activity, data, null, "Ravi", "a9", 30_000))
    SecureFlagState.isEnabled = true

    main!!.restart().resume()

    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    // Each nextStartedActivity call removes one intent and returns null once the queue is empty,
    // so generateSequence drains the queue and last() is the most recent start.
    val call = generateSequence { shadowOf(activity).nextStartedActivity }.last()
    assertEquals(IncomingCallActivity::class.java.name, call.component!!.className)
    assertEquals("a9", call.getStringExtra("astro_id"))
    // Clears the pending heads-up kept by the manager so it cannot carry into another test.
    IncomingCallNotificationManager.clearPendingHeadsUp()
  }

  @Test
  fun hostRegistersEveryPackageSoEachModuleHasItsJsName() {
    // getPackages is not public on the host, so it is called by reflection.
    val packages = ReflectionHelpers.callInstanceMethod<List<ReactPackage>>(app.reactNativeHost, "getPackages")
    assertTrue(packages.any { it is MainReactPackage } && packages.any { it is CleverTapPackage } && packages.any { it is OrientationPackage })
    val js = RecordingReactContext(app)
    // Only the app's own packages are counted here; third-party packages are checked by type
    // above.
    val names = packages.filter { it.javaClass.name.startsWith("com.talnovex.android.") }
      .flatMap { it.createNativeModules(js) }.map { it.name }
    assertEquals(22, names.size)
    // The set comparison fails if two modules share a JS name, since JS looks modules up by that
    // name.
    assertEquals(names.size, names.toSet().size)
    assertTrue(names.containsAll(listOf("NotificationDismissModule", "IncomingCallNotificationModule", "SplashModule", "RingtoneModule")))
  }

  @Test
  @Config(shadows = [ShadowCleverTapAPI::class], instrumentedPackages = ["com.clevertap.android.sdk"])
  fun newIntentReportsTheClickedPushToCleverTap() {
    val activity = startMain()

    activity.onNewIntent(Intent().putExtra("wzrk_pn", true).putExtra("nm", "Hello"))

    // The CleverTap shadow records each clicked-push bundle, so the last one must carry the nm
    // extra sent above.
    assertEquals("Hello", ShadowCleverTapAPI.clickedPushes.last().getString("nm"))
  }

  @Test
  fun truecallerConsentResultReachesTheModuleThroughTheRunningReactHost() {
    val activity = startMain()
    // This context answers any getNativeModule lookup that the single TruecallerModule is an
    // instance of, and null otherwise; this is how the activity result finds the module.
    val js = object : RecordingReactContext(app) {
      val truecaller = TruecallerModule(this)
      override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
        nativeModuleInterface.cast(truecaller.takeIf { nativeModuleInterface.isInstance(it) })
    }
    js.onHostResume(activity)
    // Starting the login first leaves a pending promise for the activity result to settle.
    val promise = FakePromise().also { js.truecaller.initTrueCaller("login", it) }
    // A dynamic proxy implements ReactHost: getCurrentReactContext returns the custom context, and
    // every other method returns null.
    ShadowReactActivityDelegate.host = Proxy.newProxyInstance(ReactHost::class.java.classLoader, arrayOf(ReactHost::class.java)) { _, method, _ ->
      if (method.name == "getCurrentReactContext") js else null
    } as ReactHost
    try {
      // onActivityResult is called by reflection with the SDK request code, RESULT_OK and a null
      // intent.
      ReflectionHelpers.callInstanceMethod<Unit>(activity, "onActivityResult",
        ClassParameter.from(Int::class.javaPrimitiveType, TcSdk.REQUEST_CODE),
        ClassParameter.from(Int::class.javaPrimitiveType, Activity.RESULT_OK),
        ClassParameter.from(Intent::class.java, null))
    } finally {
      ShadowReactActivityDelegate.host = null
    }
    assertEquals(true, (promise.value as ReadableMap).getMap("data")!!.getBoolean("success"))
  }

  @Test
  fun configurationChangeIsBroadcast() {
    val activity = startMain()
    // A copy of the current configuration is enough; only the broadcast's action is checked.
    activity.onConfigurationChanged(Configuration(activity.resources.configuration))
    assertTrue(shadowOf(app as Application).broadcastIntents.any { it.action == "onConfigurationChanged" })
  }
}
