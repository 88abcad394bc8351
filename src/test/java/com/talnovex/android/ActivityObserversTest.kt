package com.talnovex.android

import android.content.Intent
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The ongoing call screen follows InCallModule's countdown through ActivityTimeUpdateObserver,
 * and ActivityCallStateObserver applies a state to the screen. */
@RunWith(RobolectricTestRunner::class)
class ActivityObserversTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun ongoingScreen(): IncomingCallActivity {
        val intent = Intent(app, IncomingCallActivity::class.java)
            .putExtra("callState", "ONGOING")
            .putExtra("isVoiceCall", true)
            .putExtra("notification_data", """{"callSessionId":"s9","userName":"Ravi","astroId":"a9"}""")
        return Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
    }

    @Test
    fun countdownTicksReachTheTimerTextAndZeroEndsTheCall() {
        val activity = ongoingScreen()
        InCallModule.startCountdownTimer(66)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("0h:01m:05s", activity.findViewById<TextView>(R.id.callTimerText).text.toString())

        InCallModule.updateRemainingTime(0)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun endedStateClosesTheScreen() {
        val activity = ongoingScreen()
        ActivityCallStateObserver(activity).onCallStateChanged(CallState.ENDED, CallState.ONGOING)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
