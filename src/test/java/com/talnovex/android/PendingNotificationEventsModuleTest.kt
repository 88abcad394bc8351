/*
 * Checks the queue of notification actions that waits for JS. Native code stores events and wakes
 * JS through a registered callback, and JS reads the queue, which drains it. The queue and the
 * callback are static, which is why tearDown clears both after every test.
 */
package com.talnovex.android

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PendingNotificationEventsModuleTest {
    private val module = PendingNotificationEventsPackage()
        .createNativeModules(RecordingReactContext(RuntimeEnvironment.getApplication())).single()
        as PendingNotificationEventsModule

    private fun count() = FakePromise().also { module.getPendingEventsCount(it) }.value

    @After
    fun tearDown() {
        module.setCallback(null)
        module.clearPendingEvents()
    }

    @Test
    fun nativeStoresTheLatestEventWakesJsAndJsDrainsTheQueue() {
        var calls = 0
        module.setCallback(Callback { calls++ })

        // The expected count of 1 and the surviving s2 show that each native store keeps only the
        // latest event.
        PendingNotificationEventsModule.storePendingEventStatic(JavaOnlyMap.of("actionId", 0, "callSessionId", "s1"))
        PendingNotificationEventsModule.storePendingEventStatic(JavaOnlyMap.of("actionId", 1, "callSessionId", "s2"))
        // One trigger calls the registered callback exactly once.
        PendingNotificationEventsModule.triggerCallbackStatic()

        assertEquals(1, calls)
        assertEquals(1, count())
        // Reading the events empties the queue, so the count drops to 0 afterwards.
        val events = FakePromise().also { module.getPendingEvents(it) }.value as ReadableArray
        assertEquals(1, events.size())
        assertEquals("s2", events.getMap(0)!!.getString("callSessionId"))
        assertEquals(0, count())
    }

    @Test
    fun jsStoredEventsQueueUpAndClearEmptiesThem_andATriggerWithNoJsCallbackIsHarmless() {
        // Events stored from JS add up in the queue, unlike native stores, so the count reaches 2.
        module.storePendingEvent(JavaOnlyMap.of("actionId", 1))
        module.storePendingEvent(JavaOnlyMap.of("actionId", 0))
        assertEquals(2, count())
        // With no callback set, a trigger does nothing and does not throw.
        PendingNotificationEventsModule.triggerCallbackStatic()
        module.clearPendingEvents()
        assertEquals(0, count())
    }
}
