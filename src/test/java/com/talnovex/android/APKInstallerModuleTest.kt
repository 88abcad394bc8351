/*
 * Checks APKInstallerModule.install. An existing file is handed to the system installer through a
 * content URI, and a missing file starts nothing.
 */
package com.talnovex.android

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class APKInstallerModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The module comes from its package's createNativeModules, which must return exactly one
     * module.
     */
    private val module = APKInstallerPackage().createNativeModules(RecordingReactContext(app)).single()
        as APKInstallerModule

    @Test
    fun installOpensTheSystemInstallerOnTheApkThroughTheFileProvider() {
        // Two bytes are written only so that the file exists and has content.
        val apk = File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b)) }

        module.install(apk.absolutePath)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        // The file in cacheDir is exposed under the provider's cache path rather than as a file
        // URI, and read permission is granted to the receiving app.
        assertEquals("content://com.talnovex.android.provider/cache/update.apk", started.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun aMissingFileStartsNothing() {
        module.install(File(app.cacheDir, "gone.apk").absolutePath)
        // No activity is started when the path does not exist.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
