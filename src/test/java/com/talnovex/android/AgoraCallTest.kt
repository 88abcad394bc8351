/*
 * Runs AgoraCallModule against a created AgoraCallService and delivers each service intent by
 * hand. The first test joins a call and brings a second engine into the channel so the service
 * reports connected. It then checks that mute, audio route and network quality reach JS as events
 * and promise results, and follows the remote user leaving, leaveCall and stop. The second test
 * checks that a join with an empty channel leaves the service inactive, and that no event is
 * emitted for a mute broadcast after invalidate.
 */
package com.talnovex.android

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.app.Notification
import com.facebook.react.bridge.ReadableMap
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** JS calls AgoraCallModule; the test plays the system's part of starting AgoraCallService with
 * the intents the module sends. */
@RunWith(RobolectricTestRunner::class)
class AgoraCallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records each event sent to JS as a name and payload pair, which lastEvent() searches.
     */
    private val context = RecordingReactContext(app)
    private val module = AgoraCallPackage().createNativeModules(context).single() as AgoraCallModule
    /**
     * Created but not started, so the service sees only the intents that deliverStartedIntent()
     * hands it.
     */
    private val service = Robolectric.buildService(AgoraCallService::class.java).create()

    @After
    fun tearDown() {
        // Ends the module and destroys the service after each test.
        module.invalidate()
        service.destroy()
    }

    private fun deliverStartedIntent(): Intent {
        // Takes the next service intent the app started and runs onStartCommand with it. It then
        // drains the main looper so that work the service posted has run.
        val intent = shadowOf(app).nextStartedService
        service.withIntent(intent).startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        return intent
    }

    /**
     * Calls with a fresh FakePromise, drains the main looper and returns the value the promise was
     * resolved with.
     */
    private fun resolved(call: (FakePromise) -> Unit): Any? = FakePromise().also(call).also { ShadowLooper.idleMainLooper() }.value

    private fun lastEvent(name: String): ReadableMap = context.events.last { it.first == name }.second as ReadableMap

    @Test
    fun joinConnectsWithTheRemoteUserAndControlsReachJs() {
        // Joins channel ch1 with a JSON caller record and a null caller image. The JOIN intent
        // must carry the id and omit the image, and the notification title is taken from the
        // record's userName.
        module.joinCall("tok", "ch1", "int-1", """{"userName":"Asha"}""", null, "astro-9", FakePromise())
        val join = deliverStartedIntent()
        assertEquals("com.talnovex.android.agora.JOIN", join.action)
        assertEquals("astro-9", join.getStringExtra("astro_id"))
        assertNull(join.getStringExtra("caller_image"))
        assertEquals(true, resolved { module.isActive(it) })
        // The call is active but not yet connected, since no other user has joined the channel.
        assertFalse(AgoraCallService.isConnected)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Asha", notification.extras.getString(Notification.EXTRA_TITLE))

        // A second engine joining ch1 plays the remote user, and once the looper runs the service
        // reports connected.
        val remote = RtcEngine.create(app, "other-side", object : IRtcEngineEventHandler() {})
        remote.joinChannel(null, "ch1", null, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(AgoraCallService.isConnected)

        module.toggleMute(FakePromise())
        ShadowLooper.idleMainLooper()
        assertTrue(lastEvent("MUTE_STATE_CHANGED").getBoolean("isMuted"))
        // The mute toggle is seen both as a MUTE_STATE_CHANGED event and through getIsMuted.
        assertEquals(true, resolved { module.getIsMuted(it) })

        module.changeAudioRoute("LOUDSPEAKER", FakePromise())
        ShadowLooper.idleMainLooper()
        assertEquals("LOUDSPEAKER", lastEvent("AUDIO_ROUTE_CHANGED").getString("route"))
        // LOUDSPEAKER must also turn on the speakerphone in AudioManager.
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
        assertEquals("LOUDSPEAKER", resolved { module.getCurrentAudioRoute(it) })

        // Network quality is reported over time. After 2 s with a network it is 1; after the
        // active network is removed and another 2 s pass, it is 6.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(1, lastEvent("NETWORK_QUALITY_CHANGED").getInt("quality"))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(6, lastEvent("NETWORK_QUALITY_CHANGED").getInt("quality"))

        // With the call ONGOING, the remote user leaving disconnects the service and moves
        // InCallModule's state to ENDED.
        InCallModule.updateCallState(CallState.ONGOING)
        remote.leaveChannel()
        ShadowLooper.idleMainLooper()
        assertFalse(AgoraCallService.isConnected)
        assertEquals(CallState.ENDED, InCallModule.getCurrentCallState())

        module.leaveCall(FakePromise())
        assertEquals("com.talnovex.android.agora.LEAVE", deliverStartedIntent().action)
        assertEquals(false, resolved { module.isActive(it) })
        // stop() sends one more intent, after which the service has stopped itself.
        module.stop(FakePromise())
        deliverStartedIntent()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun failedJoinEndsTheCallAndInvalidateStopsEvents() {
        // An empty channel name makes the join fail, which leaves the service inactive.
        module.joinCall("tok", "", null, null, null, null, FakePromise())
        deliverStartedIntent()
        assertFalse(AgoraCallService.isActive())

        module.invalidate()
        // After invalidate, a MUTE_STATE_CHANGED broadcast to this package must no longer produce
        // a JS event.
        app.sendBroadcast(Intent("com.talnovex.android.MUTE_STATE_CHANGED").setPackage(app.packageName).putExtra("isMuted", true))
        ShadowLooper.idleMainLooper()
        assertTrue(context.events.none { it.first == "MUTE_STATE_CHANGED" })
    }
}
