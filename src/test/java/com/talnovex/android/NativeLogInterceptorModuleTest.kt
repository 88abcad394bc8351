/*
 * Checks how NativeLogInterceptorModule forwards AstroLog entries to JS as NativeLog events.
 * Entries wait while JS is not ready and are flushed when capture starts. invalidate stops the
 * capture.
 */
package com.talnovex.android

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeLogInterceptorModuleTest {
    /**
     * The context starts out reporting no live JS runtime, so early log entries have nowhere to
     * go.
     */
    private val ctx = RecordingReactContext(RuntimeEnvironment.getApplication(), jsReady = false)
    private val module = NativeLogInterceptorPackage().createNativeModules(ctx).single() as NativeLogInterceptorModule

    private fun capturing() = FakePromise().also { module.isCapturing(it) }.value

    private fun logged(tag: String) = ctx.events.filter { it.first == "NativeLog" }.map { it.second as ReadableMap }
        .filter { it.getString("tag") == tag }

    @Test
    fun astroLogEntriesWaitUntilJsIsReadyThenReachJsAsNativeLogEvents_andTeardownStopsCapture() {
        AstroLog.e("Payments", "card declined")
        // No event is emitted while JS is not ready.
        assertTrue(ctx.events.isEmpty())

        ctx.jsReady = true
        // Starting capture once JS is ready delivers the entry logged earlier, with its level
        // written as ERROR.
        module.startCapture()
        assertEquals(true, capturing())
        val flushed = logged("Payments").single()
        assertEquals("ERROR", flushed.getString("level"))
        assertEquals("card declined", flushed.getString("message"))

        AstroLog.w("Calls", "weak network")
        assertEquals("WARN", logged("Calls").single().getString("level"))

        // what React Native 0.76 calls when it tears the module down
        module.invalidate()
        assertEquals(false, capturing())
        AstroLog.i("Calls", "after teardown")
        // The count stays at one, so nothing logged after teardown is forwarded.
        assertEquals(1, logged("Calls").size)
    }
}
