/*
 * Checks that SecureFlagModule sets and clears FLAG_SECURE on the current activity and records the
 * choice in the shared SecureFlagState. The state is static, so a test that enables it must reset
 * it.
 */
package com.talnovex.android

import android.app.Activity
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureFlagModuleTest {
    private val ctx = RecordingReactContext(RuntimeEnvironment.getApplication())
    private val module = SecureFlagPackage().createNativeModules(ctx).single() as SecureFlagModule

    /**
     * The activity counts as secure when FLAG_SECURE is set in its window attributes.
     */
    private fun secure(activity: Activity) =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun enableSecureSetsAndClearsTheFlagOnTheCurrentActivityAndKeepsTheState() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming the host makes this activity the current one, which the module changes.
        ctx.onHostResume(activity)

        module.enableSecure(true)
        assertTrue(secure(activity))
        assertTrue(SecureFlagState.isEnabled)

        module.enableSecure(false)
        assertEquals(false, secure(activity))
        assertEquals(false, SecureFlagState.isEnabled)
    }

    @Test
    fun withNoActivityTheChoiceIsStillKeptForLaterActivities() {
        // There is no current activity, but the choice is still stored in SecureFlagState.
        module.enableSecure(true)
        assertTrue(SecureFlagState.isEnabled)
        // This resets the shared static state so later tests start with the flag off.
        SecureFlagState.isEnabled = false
    }
}
