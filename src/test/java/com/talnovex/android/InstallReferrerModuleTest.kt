/*
 * Checks that the install referrer saved to preferences reaches JS through getPendingReferrer only
 * once.
 */
package com.talnovex.android

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallReferrerModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = InstallReferrerPackage().createNativeModules(RecordingReactContext(app)).single()
        as InstallReferrerModule

    /**
     * Each call builds a fresh FakePromise and passes it to the module.
     */
    private fun pending() = FakePromise().also { module.getPendingReferrer(it) }

    @Test
    fun handsTheReferrerStoredByTheReceiverToJsOnce() {
        // what InstallReferrerReceiver stores when no React context is live
        app.getSharedPreferences("InstallReferrerPrefs", Context.MODE_PRIVATE).edit()
            .putString("pending_referrer", "utm_source=partner&utm_medium=cpc").apply()

        assertEquals("utm_source=partner&utm_medium=cpc", pending().value)
        // The second read still resolves, but with null, because the first read consumed the
        // stored referrer.
        val again = pending()
        assertTrue(again.resolved)
        assertNull(again.value)
    }
}
