/*
 * Checks NotificationDismissModule against real NotificationManager calls under Robolectric. It
 * dismisses by numeric id and by channel, and it reports whether notifications are enabled for the
 * app and for each channel.
 */
package com.talnovex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationDismissModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val module = NotificationDismissPackage().createNativeModules(RecordingReactContext(app)).single()
        as NotificationDismissModule

    /**
     * The channel is created before every notify. Creating a channel that already exists again is
     * allowed, so posts can share a channel.
     */
    private fun post(id: Int, channel: String) {
        nm.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))
        nm.notify(id, Notification.Builder(app, channel).setSmallIcon(android.R.drawable.ic_dialog_info).build())
    }

    /**
     * The ids are sorted, so the comparisons do not depend on the order of the active
     * notifications.
     */
    private fun activeIds() = nm.activeNotifications.map { it.id }.sorted()

    @Test
    fun dismissesById_byChannel_andIgnoresAnIdThatIsNoNumber() {
        post(1, "calls"); post(2, "calls"); post(3, "chat"); post(4, "chat")

        module.dismissNotification("4")
        assertEquals(listOf(1, 2, 3), activeIds())
        // An id that does not parse as a number is ignored. Nothing is cancelled and nothing
        // throws.
        module.dismissNotification("not-a-number")
        assertEquals(listOf(1, 2, 3), activeIds())
        // Dismissing by channel removes both notifications on "calls" and leaves 3 on "chat".
        module.dismissNotificationsByChannel("calls")
        assertEquals(listOf(3), activeIds())
    }

    @Test
    fun enabledChecksFollowTheAppSettingAndTheChannel() {
        // A channel with IMPORTANCE_NONE counts as disabled even though it exists.
        nm.createNotificationChannel(NotificationChannel("quiet", "quiet", NotificationManager.IMPORTANCE_NONE))
        post(1, "chat")
        fun channel(id: String) = FakePromise().also { module.isChannelEnabled(id, it) }.value

        assertEquals(true, FakePromise().also { module.areNotificationsEnabled(it) }.value)
        assertEquals(true, channel("chat"))
        assertEquals(false, channel("quiet"))
        // A channel that was never created reports false.
        assertEquals(false, channel("missing"))

        // With the app-level setting off, even a channel that is enabled on its own reports false.
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(false, FakePromise().also { module.areNotificationsEnabled(it) }.value)
        assertEquals(false, channel("chat"))
    }
}
