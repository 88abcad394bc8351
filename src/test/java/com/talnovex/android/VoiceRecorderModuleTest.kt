/*
 * Drives VoiceRecorderModule through FakePromise, reading what each call resolved or rejected with
 * right after it returns. One test records, pauses, resumes and stops with real sleeps in between.
 * It checks the file path in the cache folder, that audio focus is taken and given back, and that
 * the duration leaves the pause out. Cancel must delete the file, and stop, pause or resume with
 * nothing to act on are rejected.
 */
package com.talnovex.android

import android.content.Context
import android.media.AudioManager
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceRecorderModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val module = VoiceRecorderPackage().createNativeModules(RecordingReactContext(app)).single()
        as VoiceRecorderModule

    /**
     * Creates a promise, passes it to the call and returns it, so the test reads its value or
     * reject code.
     */
    private fun call(method: (FakePromise) -> Unit) = FakePromise().also(method)

    @Test
    fun recordsAnM4aInTheCacheAndItsDurationLeavesPausesOut() {
        val started = call { module.startRecording(it) }.value as ReadableMap
        assertEquals("recording", started.getString("status"))
        val path = started.getString("filePath")!!
        // The path is the assertion message, so a failure shows it.
        assertTrue(path, path.startsWith(app.cacheDir.absolutePath + "/recording_") && path.endsWith(".m4a"))
        // Robolectric's AudioManager shadow keeps the last focus request made.
        assertNotNull(shadowOf(audioManager).lastAudioFocusRequest)

        // Real wall-clock sleeps: the duration check depends on them.
        Thread.sleep(200)
        assertEquals("Paused", call { module.pauseRecording(it) }.value)
        assertEquals(true, (call { module.getRecordingState(it) }.value as ReadableMap).getBoolean("isPaused"))
        Thread.sleep(500)
        assertEquals("Resumed", call { module.resumeRecording(it) }.value)

        val stopped = call { module.stopRecording(it) }.value as ReadableMap
        assertEquals(path, stopped.getString("filePath"))
        val duration = stopped.getDouble("duration")
        assertTrue("duration $duration", duration >= 300 && duration < 700) // 200 ms + stop's 100 ms, the 500 ms pause left out
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        assertEquals(false, (call { module.getRecordingState(it) }.value as ReadableMap).getBoolean("isRecording"))
    }

    @Test
    fun cancelDeletesTheRecording() {
        val path = (call { module.startRecording(it) }.value as ReadableMap).getString("filePath")!!
        // Without these bytes the file might not exist, and the exists() check below would pass
        // whatever cancel did.
        File(path).writeBytes(ByteArray(16)) // what the recorder wrote so far

        assertEquals("Cancelled", call { module.cancelRecording(it) }.value)
        assertEquals(false, File(path).exists())
    }

    @Test
    fun stopPauseAndResumeWithNoRecordingAreRejected() {
        assertEquals("STOP_ERROR", call { module.stopRecording(it) }.rejectCode)
        assertEquals("PAUSE_ERROR", call { module.pauseRecording(it) }.rejectCode)
        call { module.startRecording(it) }
        // A recording is running but not paused, so resume is rejected.
        assertEquals("RESUME_ERROR", call { module.resumeRecording(it) }.rejectCode)
        // Ends the recording this test started.
        call { module.cancelRecording(it) }
    }
}
