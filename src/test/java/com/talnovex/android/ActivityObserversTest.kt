/*
 * Drives IncomingCallActivity from InCallModule and checks what the screen and the ringtone audio
 * do. callScreen() starts the activity with a call state and call data in its extras. The first
 * test feeds InCallModule's countdown and expects the timer text to follow it and zero to finish
 * the screen. The second moves the call through its states, both by InCallModule's static
 * updateCallState and by the instance method that takes a string and a promise. It checks the
 * caller audio, the ongoing controls, the finished screen, the stop intent and the queued ended
 * event.
 */
package com.talnovex.android

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableArray
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

/** The call screen follows InCallModule's countdown through ActivityTimeUpdateObserver and its
 * call states through ActivityCallStateObserver. */
@RunWith(RobolectricTestRunner::class)
class ActivityObserversTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so the screen's observers are
     * registered before the test acts.
     */
    private fun callScreen(state: String) =
        Robolectric.buildActivity(IncomingCallActivity::class.java, Intent(app, IncomingCallActivity::class.java)
            .putExtra("callState", state)
            .putExtra("isVoiceCall", true)
            .putExtra("notification_data", """{"callSessionId":"s9","userName":"Ravi","astroId":"a9"}""")).setup()

    @Test
    fun countdownTicksReachTheTimerTextAndZeroEndsTheCall() {
        val activity = callScreen("ONGOING").get()
        InCallModule.startCountdownTimer(66)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // One second after starting at 66 seconds, 65 s remain, which shows as 0 h, 1 m and 5 s.
        assertEquals("0h:01m:05s", activity.findViewById<TextView>(R.id.callTimerText).text.toString())

        InCallModule.updateRemainingTime(0)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    /** The screen registers ActivityCallStateObserver: RINGING starts the caller audio, and ONGOING,
     * ENDED and a null state after RINGING stop it. */
    @Test
    fun callStatesStartAndStopCallerAudioAndDriveTheScreen() {
        // Every media source reports a 1000 ms duration, so the shadow player can prepare and
        // play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val ringtone = RingtonePackage().createNativeModules(BridgeReactContext(app)).single()
        // Pending events are cleared first, so the first queued event read at the end comes from
        // this test.
        val events = PendingNotificationEventsModule(BridgeReactContext(app)).apply { clearPendingEvents() }
        val js = InCallModule(BridgeReactContext(app))
        fun callerAudio(): Boolean {
            // Lets posted playback work run for 100 ms, then reads the ringtone module's private
            // callerPlayer by reflection; a missing player counts as silent.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            return ReflectionHelpers.getField<MediaPlayer?>(ringtone, "callerPlayer")?.isPlaying == true
        }
        // InCallModule's call state is static, so it is set to ENDED first to start from a known
        // state rather than one left by another test.
        InCallModule.updateCallState(CallState.ENDED)

        val incoming = callScreen("INCOMING")
        assertFalse(callerAudio())
        js.updateCallState("RINGING", FakePromise())
        assertTrue(callerAudio())
        js.updateCallState("ONGOING", FakePromise())
        assertFalse(callerAudio())
        // After ONGOING, the screen shows its ongoing-call controls.
        assertEquals(View.VISIBLE, incoming.get().findViewById<View>(R.id.ongoingControlsContainer).visibility)
        incoming.destroy()

        val ringing = callScreen("RINGING")
        assertTrue(callerAudio())
        // A null state after RINGING stops the audio, and setting RINGING again restarts it.
        InCallModule.updateCallState(null)
        assertFalse(callerAudio())
        InCallModule.updateCallState(CallState.RINGING)
        assertTrue(callerAudio())
        js.updateCallState("ENDED", FakePromise())
        assertFalse(callerAudio())
        assertTrue(ringing.get().isFinishing)
        // ENDED also starts the call service with its STOP action and queues a VOICE_CALL_ENDED
        // event for the JS side.
        assertEquals("com.talnovex.android.agora.STOP", shadowOf(app).nextStartedService.action)
        val queued = FakePromise().also { events.getPendingEvents(it) }.value as ReadableArray
        assertEquals("VOICE_CALL_ENDED", queued.getMap(0)!!.getString("type"))
        ringing.destroy()
    }
}
