/*
 * Runs UploadLogsWorker directly through TestListenableWorkerBuilder, against an AppBackendServer
 * that is started when the test object is built and stopped after each test. With a base URL,
 * headers and one log file, the worker must succeed. The headers must reach the signed-URL
 * request, and the one upload must be a zip holding that file. A missing log folder fails the
 * work; a folder without a base URL asks for a retry and uploads nothing.
 */
package com.talnovex.android

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.talnovex.backend.AppBackendServer
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadLogsWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test object per test, so each test starts its own server.
     */
    private val backend = AppBackendServer(0).apply { start() }

    @After
    fun tearDown() = backend.stop()

    /**
     * doWork is a suspend function, so runBlocking waits for its result.
     */
    private fun run(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<UploadLogsWorker>(app).build().doWork()
    }

    @Test
    fun zipsCustomLogsAndUploadsThemToTheSignedUrl() {
        app.getSharedPreferences("ZupeePrefs", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", backend.baseUrl())
            .putString("api_headers", """{"x-user":"u7"}""")
            .commit()
        // Files in filesDir/customLogs are what the worker zips.
        val dir = File(app.filesDir, "customLogs").apply { mkdirs() }
        File(dir, "a.log").writeText("line one")

        assertEquals(ListenableWorker.Result.success(), run())

        assertEquals("u7", backend.lastHeaders(AppBackendServer.SIGNED_URL_PATH)["x-user"])
        // single() also asserts that exactly one upload arrived.
        val zip = backend.uploads().values.single()
        ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            assertEquals("a.log", z.nextEntry!!.name)
            assertEquals("line one", z.readBytes().decodeToString())
        }
    }

    @Test
    fun missingFolderFailsAndMissingBaseUrlRetries() {
        File(app.filesDir, "customLogs").deleteRecursively()
        assertEquals(ListenableWorker.Result.failure(), run())

        File(app.filesDir, "customLogs").apply { mkdirs() }.resolve("b.log").writeText("x")
        // This test never wrote api_base_url, so with a folder present the worker asks for a
        // retry.
        assertEquals(ListenableWorker.Result.retry(), run())
        assertTrue(backend.uploads().isEmpty())
    }
}
