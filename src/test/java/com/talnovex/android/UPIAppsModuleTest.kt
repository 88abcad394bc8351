package com.talnovex.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UPIAppsModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = UPIAppsPackage().createNativeModules(RecordingReactContext(app)).single() as UPIAppsModule

    /**
     * The value is read right after the call, so this relies on getUPIApps resolving before it
     * returns; a null value would fail the cast.
     */
    private fun upiApps() = FakePromise().also { module.getUPIApps(it) }.value as ReadableArray

    /**
     * The label set here is what the test expects back as appName.
     */
    private fun handler(pkg: String, label: String) = ResolveInfo().apply {
        nonLocalizedLabel = label
        activityInfo = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.PayActivity"
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
    }

    @Test
    fun listsTheAppsThatHandleAUpiPaymentLinkOncePerApp() {
        val pay = Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"))
        shadowOf(app.packageManager).addResolveInfoForIntent(pay, handler("in.example.pay", "Example Pay"))
        // The same package is registered twice, so three handlers must collapse to two entries,
        // one per package.
        shadowOf(app.packageManager).addResolveInfoForIntent(pay, handler("in.example.pay", "Example Pay"))
        shadowOf(app.packageManager).addResolveInfoForIntent(pay, handler("com.bank.upi", "Bank UPI"))

        val apps = upiApps()
        assertEquals(2, apps.size())
        assertEquals("in.example.pay", apps.getMap(0)!!.getString("packageName"))
        assertEquals("Example Pay", apps.getMap(0)!!.getString("appName"))
        assertEquals("Bank UPI", apps.getMap(1)!!.getString("appName"))
    }

    @Test
    fun noUpiAppGivesAnEmptyList() {
        assertEquals(0, upiApps().size())
    }
}
