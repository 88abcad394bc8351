/*
 * Runs an AppBackendServer in the test process with sessions s1 and s2, each given 300, and points
 * the module at it through the ZupeePrefs base URL and a JSON map of headers. One test goes
 * through the React module and waits on a FakePromise; the other calls updateCallStatusStatic and
 * waits on its callback. Both check the backend's stored status; the tests also cover the bearer
 * header, and the messages for a late accept, an unknown session and a missing base URL.
 */
package com.talnovex.android

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableMap
import com.talnovex.backend.AppBackendServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateCallStatusModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = AppBackendServer(0)

    @Before
    fun setUp() {
        backend.start()
        // 300 is the timeLeftToChat the JS-facing test expects back.
        backend.addCallSession("s1", 300)
        backend.addCallSession("s2", 300)
        // commit writes synchronously, so the prefs are in place before the module reads them on
        // another thread.
        app.getSharedPreferences("ZupeePrefs", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", backend.baseUrl())
            .putString("api_headers", """{"Authorization":"Bearer t1"}""")
            .commit()
    }

    @After
    fun tearDown() = backend.stop()

    private fun update(id: String, status: String): Triple<Boolean, String?, Int?> {
        // The callback runs on another thread, and the latch holds the test until it fires.
        val done = CountDownLatch(1)
        var result: Triple<Boolean, String?, Int?>? = null
        UpdateCallStatusModule.updateCallStatusStatic(app, id, status) { ok, msg, time ->
            result = Triple(ok, msg, time)
            done.countDown()
        }
        // A callback that never fires fails here after 10 seconds instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result!!
    }

    @Test
    fun jsUpdateCallStatusAcceptsThroughTheBackendAndResolvesTimeLeft() {
        val module = UpdateCallStatusPackage().createNativeModules(BridgeReactContext(app)).single() as UpdateCallStatusModule
        val promise = FakePromise()
        module.updateCallStatus("s1", "accepted", promise)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms; a rejection also ends the wait, so the assertion below reports the
        // failure without waiting the full 10 seconds.
        while (!promise.resolved && promise.rejectMessage == null && System.currentTimeMillis() < deadline) Thread.sleep(20)

        assertTrue(promise.resolved)
        assertEquals(300, (promise.value as ReadableMap).getInt("timeLeftToChat"))
        assertEquals("accepted", backend.callStatus("s1"))
        // The header is looked up by its lowercase name, while the prefs hold "Authorization".
        assertEquals("Bearer t1", backend.lastHeaders(AppBackendServer.CALL_STATUS_PATH)["authorization"])
    }

    @Test
    fun rejectedAndFailedUpdatesReachTheCallback() {
        val rejected = update("s2", "rejected")
        // A rejection succeeds but carries no time left.
        assertTrue(rejected.first)
        assertNull(rejected.third)
        assertEquals("rejected", backend.callStatus("s2"))

        // Once s2 is rejected, accepting it fails with the message below.
        val lateAccept = update("s2", "accepted")
        assertFalse(lateAccept.first)
        assertEquals("Call was already rejected", lateAccept.second)

        val unknown = update("nope", "accepted")
        assertFalse(unknown.first)
        assertEquals("Unknown call session", unknown.second)

        // Without a base URL the update fails, and s1 keeping its first status "ringing" shows
        // nothing reached the backend.
        app.getSharedPreferences("ZupeePrefs", Context.MODE_PRIVATE).edit().remove("api_base_url").commit()
        assertFalse(update("s1", "accepted").first)
        assertEquals("ringing", backend.callStatus("s1"))
    }
}
