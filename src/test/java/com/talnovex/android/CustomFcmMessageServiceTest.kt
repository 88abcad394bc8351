/*
 * Tests how CustomFcmMessageService.onMessageReceived routes a push by its data fields:
 * incoming-call requests, cancellations and ends, astrologer-online pushes and silent pushes.
 * Messages are built from a Bundle, and the main looper is idled after each one. The CleverTap
 * shadow records tracked events. Foreground state comes from wrapping a block in
 * MainApplication.onStart and onStop. JS delivery is checked on a RecordingReactContext that the
 * incoming-call module is created against, and background work is checked on a test WorkManager.
 */
package com.talnovex.android

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** FCM hands each push to CustomFcmMessageService.onMessageReceived; each kind lands elsewhere. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCleverTapAPI::class], instrumentedPackages = ["com.clevertap.android.sdk"])
class CustomFcmMessageServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(CustomFcmMessageService::class.java).create().get()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        // The test WorkManager must exist before any push enqueues work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The shadow's event list is static, so it is cleared before each test.
        ShadowCleverTapAPI.events.clear()
    }

    private fun tracked(): List<String> = ShadowCleverTapAPI.events.map { it.key }

    private fun push(vararg data: Pair<String, String>) {
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        // Runs the work the service queued on the main thread before anything is asserted.
        ShadowLooper.idleMainLooper()
    }

    /**
     * The request expires 30 seconds ahead, so it is still valid. Its callSessionId is "s-"
     * followed by the astro id, which the foreground test reads back.
     */
    private fun incomingCall(astroId: String) = arrayOf(
        "action" to "INCOMING_CALL_REQUEST",
        "expiryTime" to (System.currentTimeMillis() + 30_000).toString(),
        "incomingChatData" to """{"callSessionId":"s-$astroId","userName":"Ravi","astroId":"$astroId","channelName":"ch","token":"t"}"""
    )

    private fun inForeground(block: () -> Unit) {
        val application = app as MainApplication
        application.onStart(ProcessLifecycleOwner.get())
        try { block() } finally { application.onStop(ProcessLifecycleOwner.get()) }
    }

    @Test
    fun incomingCallInBackgroundPostsTheCallNotificationAndCancelClearsIt() {
        push(*incomingCall("a1"))
        val posted = notifications.activeNotifications
        assertTrue(posted.isNotEmpty())
        assertEquals("Ravi", posted.first().notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            ?: posted.first().notification.extras.getString(Notification.EXTRA_TITLE))

        push("action" to "CALL_CANCELLED", "callCancelledData" to """{"astroId":"a1"}""")
        assertTrue(notifications.activeNotifications.isEmpty())
        // Each push logs a receipt event. The call also logs a popup view, and the cancellation
        // logs a handled event carrying the astroId.
        assertEquals(listOf("FCM_NOTIFICATION_RECEIVED", "EVENT_NOTIFICATION_POPUP_VIEW", "FCM_NOTIFICATION_RECEIVED", "CALL_CANCELLED_FCM_HANDLED"), tracked())
        val received = ShadowCleverTapAPI.events[0].value
        assertEquals("BACKGROUND", received["app_state"])
        assertEquals("a1", ShadowCleverTapAPI.events[3].value["astroId"])
    }

    @Test
    fun incomingCallInForegroundGoesToJsAndStaleOrEndedPushesShowNothing() {
        val js = RecordingReactContext(app)
        // Creating the module against this context lets the service reach JS; the returned list is
        // not needed.
        IncomingCallNotificationPackage().createNativeModules(js)
        inForeground { push(*incomingCall("a2")) }
        assertEquals(listOf("onIncomingCall"), js.eventNames())
        assertEquals("s-a2", (js.events[0].second as ReadableMap).getString("callSessionId"))

        // A request that expired a second ago and a CALL_ENDED push must neither notify nor add
        // events, so only the first event remains.
        push("action" to "INCOMING_CALL_REQUEST", "expiryTime" to (System.currentTimeMillis() - 1000).toString(),
            "incomingChatData" to """{"astroId":"a3"}""")
        push("action" to "CALL_ENDED")
        assertTrue(notifications.activeNotifications.isEmpty())
        assertEquals(1, js.events.size)
    }

    @Test
    fun incomingCallInForegroundWithoutALiveJsRuntimeShowsTheCallScreen() {
        // With JS not ready, the foreground call falls back to starting IncomingCallActivity.
        val js = RecordingReactContext(app, jsReady = false)
        IncomingCallNotificationPackage().createNativeModules(js)
        inForeground { push(*incomingCall("a4")) }
        assertTrue(js.events.isEmpty())
        // Drains every started activity from the shadow's queue; the list is printed if the
        // assertion fails.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), IncomingCallActivity::class.java.name in started)
    }

    @Test
    fun astrologerOnlinePushPostsItsNotification() {
        push("type" to "ASTROLOGER_ONLINE_NOTIFICATION", "astrologerId" to "ast-5", "name" to "Meera",
            "subtext" to "is online now", "price" to "Chat now", "timestamp" to "1700000000000")
        // Posted under id 8888 with a single action whose deep link asks to start a chat
        // automatically.
        val n = notifications.activeNotifications.single { it.id == 8888 }.notification
        assertEquals("Meera", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Chat now", n.actions.single().title.toString())
        assertEquals("talnovex://astrologer-profile/ast-5?autoStartChat=true",
            shadowOf(n.actions.single().actionIntent).savedIntent.data.toString())
    }

    @Test
    fun silentPushEnqueuesTheLogUpload() {
        // A push on the silent channel enqueues unique work named LogUpload instead of showing
        // anything.
        push("channel_id" to "com.talnovex.android.silent")
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("LogUpload").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
