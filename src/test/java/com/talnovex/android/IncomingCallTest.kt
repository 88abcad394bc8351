/*
 * Drives the incoming-call flow end to end under Robolectric. A local AppBackendServer, stored as
 * api_base_url, stands in for the API. The test then checks how a posted call turns into one of
 * three things: a CallStyle notification when the app is in the background, the full-screen
 * IncomingCallActivity when it is in the foreground, or an INCOMING_CALL event during the caller's
 * chat. setUp resets the shared state first: the pending heads-up, the call state and the process
 * lifecycle. It also pauses the Choreographer, so the call screen's timers advance only when a
 * test idles the main looper.
 */
package com.talnovex.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableArray
import com.talnovex.backend.AppBackendServer
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** The incoming-call decision (banner / full screen / notification), the auto-dismiss
 * worker, and the call screen's accept, reject, expiry and end. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReactActivityDelegate::class])
class IncomingCallTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val nm = app.getSystemService(NotificationManager::class.java)
  /**
   * Passing 0 lets the server choose a port. baseUrl() is read after start().
   */
  private val backend = AppBackendServer(0)
  private var screen: ActivityController<IncomingCallActivity>? = null

  @Before
  fun setUp() {
    // Choreographer frames (the 30 s accept countdown) run only as the test advances the clock.
    ShadowChoreographer.setPaused(true)
    // A pending heads-up left over from another test would affect the re-show and launch checks.
    IncomingCallNotificationManager.clearPendingHeadsUp()
    // ENDED means no call is active, so each post starts from an idle call state.
    InCallModule.updateCallState(CallState.ENDED)
    // Each test starts with the process in the background. Only the foreground test moves it to
    // onStart.
    app.onStop(ProcessLifecycleOwner.get())
    // With the synchronous executor, work that WorkManager runs executes on the calling thread, so
    // its effects show up without waiting.
    WorkManagerTestInitHelper.initializeTestWorkManager(
      app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    backend.start()
    // The session lasts 300 seconds, which is why the accepted call's timer starts at 0h:05m:00s.
    backend.addCallSession("s1", 300)
    // commit() writes the backend URL synchronously, before any test posts a call.
    app.getSharedPreferences("ZupeePrefs", Context.MODE_PRIVATE).edit()
      .putString("api_base_url", backend.baseUrl()).commit()
  }

  @After
  fun tearDown() {
    screen?.destroy()
    backend.stop()
    ShadowChoreographer.setPaused(false)
  }

  /**
   * The expiry is one minute after the current time, so every post made during a test is still
   * valid.
   */
  private fun callData(astroId: String = "a1") = JSONObject()
    .put("astroId", astroId).put("callSessionId", "s1").put("isVoiceCall", true)
    .put("userName", "Asha").put("expiryTime", System.currentTimeMillis() + 60_000).toString()

  private fun post(data: String = callData()) =
    IncomingCallNotificationManager.postCallStyleNotification(app, data, null, "Asha", "a1", 30_000, "fcm")

  /**
   * Each read of nextStartedActivity consumes one intent. The sequence stops at null, so this
   * drains every activity started so far.
   */
  private fun startedActivities(): List<Intent> =
    generateSequence { shadowOf(app).nextStartedActivity }.toList()

  @Test
  fun backgroundCallPostsCallStyleNotificationWithActionsAndIgnoresDuplicate() {
    val data = callData()
    assertTrue(post(data))

    val notification = shadowOf(nm).getNotification(9999)
    assertEquals("astro_calling_channel_v3", notification.channelId)
    assertEquals(Notification.CATEGORY_CALL, notification.category)
    // Each action's PendingIntent must open CallActionTrampolineActivity and carry an actionId.
    // The later tests show that 0 means reject and 1 means accept.
    val actionIds = notification.actions.map { shadowOf(it.actionIntent).savedIntent }.map {
      assertEquals(CallActionTrampolineActivity::class.java.name, it.component!!.className)
      it.getIntExtra("actionId", -1)
    }
    assertEquals(setOf(0, 1), actionIds.toSet())

    nm.cancelAll()
    // The same data posted again returns false, even after cancelAll has removed the notification.
    // The duplicate check therefore does not depend on which notifications are still shown.
    assertFalse(post(data))
    assertNull(shadowOf(nm).getNotification(9999))
  }

  @Test
  fun foregroundCallOpensTheFullScreenCallActivity() {
    // With the process lifecycle at onStart, the app counts as foreground. The call then opens a
    // screen instead of posting a notification.
    app.onStart(ProcessLifecycleOwner.get())
    assertTrue(post())

    val call = startedActivities().single { it.component?.className == IncomingCallActivity::class.java.name }
    assertEquals("INCOMING", call.getStringExtra("callState"))
    assertEquals("a1", call.getStringExtra("astro_id"))
    assertNull(shadowOf(nm).getNotification(9999))
  }

  @Test
  fun voiceCallDuringTheAstrologersChatBecomesInAppBannerEvent() {
    val js = RecordingReactContext(app)
    // Marking a1's chat as active, together with a live MainActivity, makes a voice call from a1
    // go to JS only.
    InCallModule(js).setActiveChat("a1")
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    try {
      assertTrue(post())
      assertEquals(listOf("INCOMING_CALL"), js.eventNames())
      assertNull(shadowOf(nm).getNotification(9999))
    } finally {
      main.destroy()
      // Clearing the active chat keeps it from turning later tests' calls into banner events.
      InCallModule(js).setActiveChat(null)
    }
  }

  @Test
  fun unlockReshowsThePendingCallNotification() {
    assertTrue(post())
    // The unlock broadcast re-posts the pending call under id 10000 and removes the one under
    // 9999.
    app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
    shadowOf(Looper.getMainLooper()).idle()

    assertNull(shadowOf(nm).getNotification(9999))
    assertEquals(Notification.CATEGORY_CALL, shadowOf(nm).getNotification(10000).category)
  }

  @Test
  fun notificationAcceptQueuesTheActionForJsAndOpensTheApp() {
    assertTrue(post())
    // The accept action is the one whose saved intent carries actionId 1.
    val accept = shadowOf(shadowOf(nm).getNotification(9999).actions.first { shadowOf(it.actionIntent).savedIntent.getIntExtra("actionId", -1) == 1 }.actionIntent).savedIntent

    val trampoline = Robolectric.buildActivity(CallActionTrampolineActivity::class.java, accept).create().get()

    assertTrue(trampoline.isFinishing)
    assertNull(shadowOf(nm).getNotification(9999))
    val main = shadowOf(trampoline).nextStartedActivity
    assertEquals(MainActivity::class.java.name, main.component!!.className)
    assertEquals("INCOMING_CHAT_ACTION", main.action)
    // The trampoline queues the accept for JS. It can be read back through
    // PendingNotificationEventsModule, whose queue is shared across instances.
    val events = FakePromise().also { PendingNotificationEventsModule(BridgeReactContext(app)).getPendingEvents(it) }.value as ReadableArray
    assertEquals(1, events.getMap(0)!!.getInt("actionId"))
  }

  @Test
  fun autoDismissWorkerCancelsTheStaleNotification() {
    assertTrue(post())
    val work = WorkManager.getInstance(app).getWorkInfosByTag(CancelNotificationWorker.WORK_TAG).get().single()

    // Marking the initial delay as met runs the worker right away on the synchronous executor.
    WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)

    assertNull(shadowOf(nm).getNotification(9999))
    // Once the worker has dismissed the call, nothing is left pending, so no activity is launched.
    IncomingCallNotificationManager.launchActivityIfPending(app)
    assertTrue(startedActivities().isEmpty())
  }

  private fun openScreen(extras: Intent.() -> Unit): IncomingCallActivity {
    val intent = Intent(app, IncomingCallActivity::class.java).apply {
      putExtra("notification_data", callData())
      putExtra("astro_id", "a1")
      putExtra("isVoiceCall", true)
      extras()
    }
    screen = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup()
    return screen!!.get()
  }

  /**
   * This waits for work done off the main thread, such as the backend request, by sleeping for
   * real time. Between sleeps it advances the paused main looper by 20 ms. It fails after ten
   * seconds of wall-clock time.
   */
  private fun idleUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
  }

  @Test
  fun acceptSendsAcceptedAndShowsOngoingCountdown() {
    // Without the microphone permission, accepting would not reach ONGOING.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val activity = openScreen { putExtra("callState", "INCOMING") }

    activity.findViewById<View>(R.id.acceptButton).performClick()
    idleUntil("ONGOING") { InCallModule.getCurrentCallState() == CallState.ONGOING }

    assertEquals("accepted", backend.callStatus("s1"))
    val timer = activity.findViewById<TextView>(R.id.callTimerText)
    assertEquals("0h:05m:00s", timer.text.toString())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // Advancing one second moves the timer from 300 to 299 seconds, shown as 0h:04m:59s.
    assertEquals("0h:04m:59s", timer.text.toString())
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ongoingControlsContainer).visibility)
  }

  @Test
  fun rejectSendsRejectedAndClosesTheScreen() {
    val activity = openScreen { putExtra("callState", "INCOMING") }
    assertFalse(activity.isFinishing)

    activity.findViewById<View>(R.id.rejectButton).performClick()
    idleUntil("close") { backend.callStatus("s1") == "rejected" && activity.isFinishing }

    assertEquals("rejected", backend.callStatus("s1"))
    val trampoline = startedActivities().single { it.component?.className == CallActionTrampolineActivity::class.java.name }
    // The rejection also goes out through the trampoline with actionId 0.
    assertEquals(0, trampoline.getIntExtra("actionId", -1))
  }

  @Test
  fun unansweredCountdownClosesTheScreen() {
    val activity = openScreen { putExtra("callState", "INCOMING") }
    // Thirty-one one-second steps run past the 30-second accept countdown. The paused
    // Choreographer's frames run only as the looper's clock moves.
    repeat(31) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    assertTrue(activity.isFinishing)
  }

  @Test
  fun ringingCallExpiresWithTheExpiredEvent() {
    val js = RecordingReactContext(app)
    // The module is built against js and not kept. js.events later holds the expiry event.
    IncomingCallNotificationModule(js)
    val activity = openScreen {
      putExtra("callState", "RINGING")
      // The expiry is two seconds away, so the three seconds idled below are enough to pass it.
      putExtra("expiryTimeMillis", System.currentTimeMillis() + 2_000)
    }
    assertFalse(activity.isFinishing)

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    assertEquals(listOf("onCallExpired"), js.eventNames())
    assertEquals("a1", (js.events.single().second as com.facebook.react.bridge.ReadableMap).getString("calleeId"))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun endConfirmedSendsStopToTheCallService() {
    val activity = openScreen { putExtra("callState", "ONGOING") }

    activity.findViewById<View>(R.id.endCallButton).performClick()
    // Ending an ongoing call first asks for confirmation in a dialog.
    val dialog = ShadowDialog.getLatestDialog()
    assertNotNull(dialog)
    dialog.findViewById<View>(R.id.yesButton).performClick()

    // Only the last service started is checked, and it must carry the call service's STOP action.
    val stop = generateSequence { shadowOf(app).nextStartedService }.last()
    assertEquals("com.talnovex.android.agora.STOP", stop.action)
    assertTrue(activity.isFinishing)
  }
}
