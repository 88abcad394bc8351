/*
 * Tests the full-screen-intent permission module: the permission check, the info map built from
 * it, and the request that opens the app's own settings page for that permission. Results come
 * back through FakePromise. Started activities are read from the application shadow.
 */
package com.talnovex.android

import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NativeMapShadows.Writable::class, NativeMapShadows.Readable::class, NativeMapShadows.Bridge::class])
class FullScreenIntentPermissionModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = FullScreenIntentPermissionPackage().createNativeModules(RecordingReactContext(app)).single()
        as FullScreenIntentPermissionModule

    @Test
    fun checkAndInfoReportTheAndroid14PermissionState() {
        val canUse = FakePromise().also { module.canUseFullScreenIntent(it) }
        assertEquals(true, canUse.resolved)

        val info = FakePromise().also { module.getPermissionInfo(it) }.value as ReadableMap
        // isRequired is true at the SDK level these tests run on, and isGranted must agree with
        // what the check resolved.
        assertEquals(true, info.getBoolean("isRequired"))
        assertEquals(canUse.value, info.getBoolean("isGranted"))
        assertEquals(Build.VERSION.SDK_INT, info.getInt("androidVersion"))
    }

    @Test
    fun requestOpensTheAppsFullScreenIntentSettings() {
        val p = FakePromise().also { module.requestFullScreenIntentPermission(it) }

        assertEquals(true, p.value)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.action)
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.talnovex.android", started.data.toString())
    }

    @Test
    fun aDeviceWithoutThatSettingsScreenRejectsTheRequest() {
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // module rejects with ERROR.
        shadowOf(app).checkActivities(true)
        val p = FakePromise().also { module.requestFullScreenIntentPermission(it) }
        assertEquals("ERROR", p.rejectCode)
    }
}
