/*
 * Tests the in-call native module through its static companion API and through the instance that
 * InCallPackage builds, all against one RecordingReactContext that records JS events. The tests
 * cover four areas: the countdown timer and its observers, call-state transitions, mute, audio
 * route and active-chat state, and event emission to JS. The companion holds shared state, so a
 * test that sets the call state, active chat or timer can affect the next test. Observers are
 * removed in finally blocks so a failed assertion does not leave them registered.
 */
package com.talnovex.android

import android.content.Intent
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InCallModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = RecordingReactContext(app)
    /**
     * single() fails unless the package builds exactly one module, and the cast fails unless that
     * module is an InCallModule.
     */
    private val module = InCallPackage().createNativeModules(context).single() as InCallModule

    /**
     * Invalidate runs after every test. It is the same call that, in the last test, makes
     * emitIncomingCall throw once the JS side is gone.
     */
    @After
    fun tearDown() = module.invalidate()

    @Test
    fun countdownTicksEverySecondToZeroAndNotifiesObservers() {
        val ticks = mutableListOf<Int>()
        val observer = object : InCallModule.TimeUpdateObserver {
            override fun onTimeUpdate(remainingSeconds: Int) { ticks.add(remainingSeconds) }
        }
        InCallModule.addTimeUpdateObserver(observer)
        try {
            // Starting at 3 reports 3 at once, and one second later it reports 2.
            InCallModule.startCountdownTimer(3)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            // Resetting the time mid-countdown reports 10 immediately. The countdown then carries
            // on from there.
            InCallModule.updateRemainingTime(10)
            // Twenty seconds is more than enough to reach zero. The expected list ends at 0, so
            // the timer stops at zero instead of going negative.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        } finally {
            InCallModule.removeTimeUpdateObserver(observer)
        }
        assertEquals(listOf(3, 2, 10) + (9 downTo 0), ticks)
        assertEquals(0, InCallModule.getCurrentRemainingTime())
        val promise = FakePromise()
        module.getCurrentRemainingTime(promise)
        assertEquals(0, promise.value)
    }

    @Test
    fun callStateObserversHearOnlyChangesWithThePreviousState() {
        val heard = mutableListOf<Pair<CallState?, CallState?>>()
        val observer = object : InCallModule.Companion.CallStateObserver {
            override fun onCallStateChanged(state: CallState?, previousState: CallState?) { heard.add(state to previousState) }
        }
        // This state is set before the observer registers, so the first change heard is RINGING
        // with INCOMING as the previous state.
        InCallModule.updateCallState(CallState.INCOMING)
        InCallModule.addCallStateObserver(observer)
        try {
            InCallModule.updateCallState(CallState.RINGING)
            assertTrue(InCallModule.hasActiveCall())
            // ONGOING is set twice, once as a JS string and once natively. Only one ONGOING entry
            // is expected, so the repeat of the current state is not reported.
            module.updateCallState("ONGOING", FakePromise())
            InCallModule.updateCallState(CallState.ONGOING)
            InCallModule.updateCallState(CallState.ENDED)
        } finally {
            InCallModule.removeCallStateObserver(observer)
        }
        assertEquals(
            listOf(CallState.RINGING to CallState.INCOMING, CallState.ONGOING to CallState.RINGING, CallState.ENDED to CallState.ONGOING),
            heard
        )
        assertFalse(InCallModule.hasActiveCall())
        // CleverTap receives the enum name as a plain string.
        assertEquals("ENDED", InCallModule.getCallStatusForCleverTap())
        val bad = FakePromise()
        // A name outside the CallState values rejects the promise with INVALID_CALL_STATE.
        module.updateCallState("HOLD", bad)
        assertEquals("INVALID_CALL_STATE", bad.rejectCode)
    }

    @Test
    fun jsStateAndServiceBroadcastsKeepMuteRouteAndChatInStep() {
        module.updateMuteState(true)
        assertTrue(InCallModule.getIsMuted())
        // The service-side broadcast overrides the mute flag that JS set just before. It takes
        // effect only after the main looper runs the receiver.
        app.sendBroadcast(Intent("com.talnovex.android.MUTE_STATE_CHANGED").setPackage(app.packageName).putExtra("isMuted", false))
        app.sendBroadcast(Intent("com.talnovex.android.AUDIO_ROUTE_CHANGED").setPackage(app.packageName).putExtra("route", "LOUDSPEAKER"))
        ShadowLooper.idleMainLooper()
        assertFalse(InCallModule.getIsMuted())
        assertEquals("LOUDSPEAKER", InCallModule.getCurrentAudioRoute())

        module.setActiveChat("astro-1")
        assertTrue(InCallModule.isUserInActiveChat("astro-1"))
        assertFalse(InCallModule.isUserInActiveChat("astro-2"))
        // Clearing the chat with null leaves no active chat, so even a null user does not match.
        module.setActiveChat(null)
        assertFalse(InCallModule.isUserInActiveChat(null))
    }

    @Test
    fun eventsReachJsAndIncomingCallFailsWithoutJs() {
        InCallModule.emitIncomingCall(JavaOnlyMap.of("astroId", "a1", "isVoiceCall", true))
        InCallModule.emitChatWindowCallMinimizedBannerClicked("TAP")
        assertEquals(listOf("INCOMING_CALL", "CHAT_WINDOW_CALL_MINIMIZED_BANNER_CLICKED"), context.eventNames())
        assertEquals("a1", (context.events[0].second as ReadableMap).getString("astroId"))
        assertEquals("TAP", (context.events[1].second as ReadableMap).getString("source"))

        module.invalidate()
        // After invalidate there is no JS context to emit through, so emitting throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { InCallModule.emitIncomingCall(JavaOnlyMap()) }
    }
}
