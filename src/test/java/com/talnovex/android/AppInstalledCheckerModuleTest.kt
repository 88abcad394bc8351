/*
 * Tests the installed-app checker module built from its package, with Robolectric's package
 * manager deciding what counts as installed. One test installs a fake package and asks about it
 * and about an absent name. The other passes a blank name and expects a rejection.
 */
package com.talnovex.android

import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInstalledCheckerModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = AppInstalledCheckerPackage().createNativeModules(RecordingReactContext(app)).single()
        as AppInstalledCheckerModule

    /**
     * Each query gets its own FakePromise, so one answer never leaks into the next assertion.
     */
    private fun check(name: String?) = FakePromise().also { module.checkPackageName(name, it) }

    @Test
    fun answersWhetherAPackageIsInstalled() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "net.example.wallet" })

        assertEquals(true, check("net.example.wallet").value)
        assertEquals(false, check("net.example.absent").value)
    }

    @Test
    fun aMissingPackageNameIsRejected() {
        // A single space counts as a missing name: the promise must stay unresolved and carry the
        // INVALID_ARGUMENT code.
        val p = check(" ")
        assertEquals(false, p.resolved)
        assertEquals("INVALID_ARGUMENT", p.rejectCode)
    }
}
