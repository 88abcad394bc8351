/*
 * Tests the Firebase analytics module: its serial number, which is read from
 * Settings.Secure.ANDROID_ID, and its app instance id. The instance id is reported both through a
 * JS promise and through a native callback. The test polls until both answers arrive and then
 * requires them to match.
 */
package com.talnovex.android

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FirebaseAnalyticsModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = FirebaseAnalyticsPackage().createNativeModules(RecordingReactContext(app)).single()
        as FirebaseAnalyticsModule

    @Test
    fun serialNumberIsTheAndroidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals("9774d56d682e549c", FakePromise().also { module.getSerialNumber(it) }.value)
    }

    @Test
    fun appInstanceIdSettlesForJsAndForNativeCallers() {
        module.setUserProperty("ct_packageName", "com.talnovex.android")
        val p = FakePromise().also { module.getAppInstanceId(it) }
        var native: String? = "unset"
        // "unset" marks a callback that has not run yet, because null is a valid answer.
        module.getAppInstanceIdNative { native = it }

        // The answers arrive asynchronously, so the test polls for up to five seconds, idling the
        // main looper every 10 ms.
        val until = System.currentTimeMillis() + 5000
        while ((!p.resolved || native == "unset") && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertEquals(true, p.resolved)
        // Firebase answers null when no measurement id is available (no Play services here)
        assertEquals(p.value, native)
    }
}
