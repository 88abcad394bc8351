/*
 * Tests how the astrologer-online module delivers a payload depending on foreground state, which
 * is toggled by calling MainApplication.onStart and onStop with ProcessLifecycleOwner. In the
 * background it posts a notification on its own channel, with a profile deep link as the content
 * intent. In the foreground it sends a JS event instead. A payload already delivered is not shown
 * again, unless JS could not take it.
 */
package com.talnovex.android

import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** JS (socket events) calls AstrologerOnlineNotificationModule.showNotification. */
@RunWith(RobolectricTestRunner::class)
class AstrologerOnlineNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = RecordingReactContext(app)
    private val module = AstrologerOnlineNotificationPackage().createNativeModules(js).single() as AstrologerOnlineNotificationModule
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /**
     * Two calls with the same id and timestamp count as the same delivery in the tests below.
     */
    private fun data(id: String, timestamp: Double) = JavaOnlyMap.of(
        "astrologerId", id, "name", "Meera", "image", null, "subTitle", "is online", "ctaText", "Chat", "timestamp", timestamp)

    @Test
    fun inBackgroundPostsTheNotificationOnceWithItsDeepLink() {
        module.showNotification(data("ast-1", 1.0))
        val n = notifications.activeNotifications.single().notification
        assertEquals("Meera", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("astrologer_online_channel", n.channelId)
        assertEquals("talnovex://astrologer-profile/ast-1", shadowOf(n.contentIntent).savedIntent.data.toString())

        // After cancelAll, sending the identical payload again posts nothing and sends no event,
        // so the module remembers what it already showed.
        notifications.cancelAll()
        module.showNotification(data("ast-1", 1.0))
        assertTrue(notifications.activeNotifications.isEmpty())
        assertTrue(js.events.isEmpty())
    }

    @Test
    fun inForegroundSendsTheJsEventInstead() {
        val application = app as MainApplication
        // onStart and onStop also switch the source that CleverTapHelper reports, checked at the
        // start and the end; onStop sits in finally so a failure cannot leave the app marked
        // foreground.
        application.onStart(ProcessLifecycleOwner.get())
        try {
            assertEquals("OUR_APP", CleverTapHelper.getSource())
            module.showNotification(data("ast-2", 2.0))
        } finally {
            application.onStop(ProcessLifecycleOwner.get())
        }
        assertEquals(listOf("ASTROLOGER_ONLINE_NOTIFICATION"), js.eventNames())
        assertEquals("ast-2", (js.events[0].second as ReadableMap).getString("astrologerId"))
        assertTrue(notifications.activeNotifications.isEmpty())
        assertEquals("OTHER_APP", CleverTapHelper.getSource())
    }

    @Test
    fun aForegroundDeliveryThatJsCannotTakeIsPostedWhenRedelivered() {
        // With JS not ready, the foreground delivery cannot be taken. Sending the same payload
        // again in the background then posts exactly one notification, so a dropped delivery is
        // not remembered as shown.
        js.jsReady = false
        val application = app as MainApplication
        application.onStart(ProcessLifecycleOwner.get())
        try {
            module.showNotification(data("ast-3", 3.0))
        } finally {
            application.onStop(ProcessLifecycleOwner.get())
        }
        module.showNotification(data("ast-3", 3.0))
        assertTrue(js.events.isEmpty())
        assertEquals(1, notifications.activeNotifications.size)
    }
}
