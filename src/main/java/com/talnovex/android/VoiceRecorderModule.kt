/*
 * Exposes microphone recording to JavaScript as a React Native bridge module whose methods each
 * settle a Promise. All methods share one MediaRecorder plus a set of flags and wall-clock
 * timestamps. startRecording sets them up, pauseRecording and resumeRecording toggle isPaused and
 * add up paused time, and stopRecording or cancelRecording end the session. releaseRecorder is the
 * common teardown: it clears the recorder and resets every flag and timer, so afterwards the other
 * methods see no active recording. Audio focus is requested on start and abandoned on stop, on
 * cancel and on failures.
 */
package com.talnovex.android

import android.media.MediaRecorder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File

class VoiceRecorderModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        private const val TAG = "VoiceRecorder"
    }

    /**
     * Non-null only between a start and the next release; pause, resume and stop check it first.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Not cleared by releaseRecorder, so after stop or cancel it still names the last file and
     * getRecordingState reports it.
     */
    private var outputFile: String? = null
    private var isRecording: Boolean = false
    private var isPaused: Boolean = false
    /**
     * startTime and pausedTime hold System.currentTimeMillis() values, and totalPausedDuration is
     * the sum of finished pauses in milliseconds; a startTime of 0 makes stop report a duration of
     * 0.
     */
    private var startTime: Long = 0
    private var pausedTime: Long = 0
    private var totalPausedDuration: Long = 0
    private var audioManagerHelper: AudioManagerHelper? = null

    override fun getName(): String = "VoiceRecorder"

    @ReactMethod
    fun startRecording(promise: Promise) {
        try {
            // Release existing recorder if any
            if (recorder != null) {
                AstroLog.w(TAG, "Recorder exists, cleaning up...")
                // Releasing resets all flags and timers, so the new session starts from a clean
                // state.
                releaseRecorder()
            }

            // Initialize AudioManagerHelper
            if (audioManagerHelper == null) {
                audioManagerHelper = AudioManagerHelper(reactContext)
            }

            // Request audio focus - this will pause music from other apps
            AstroLog.d(TAG, "🎵 Requesting audio focus for recording - this will pause external music")
            val audioFocusGranted = audioManagerHelper?.requestAudioFocus() ?: false
            if (audioFocusGranted) {
                AstroLog.d(TAG, "✅ Audio focus granted - external music should pause")
            } else {
                AstroLog.w(TAG, "⚠️ Audio focus not granted, but continuing with recording")
            }

            // Create output file
            val cacheDir = reactContext.cacheDir
            val timestamp = System.currentTimeMillis()
            outputFile = "${cacheDir.absolutePath}/recording_$timestamp.m4a"

            // Reset timers
            startTime = System.currentTimeMillis()
            totalPausedDuration = 0
            isPaused = false
            // Flags are set before the recorder starts, so the catch below must clear them when
            // any later step throws.
            isRecording = true

            // Create new MediaRecorder
            recorder = MediaRecorder()
            recorder?.apply {
                // MediaRecorder requires this order: audio source, then output format, then
                // encoder and its settings, then output file, prepare() and start(). The result is
                // AAC audio at 128 kbps and 44.1 kHz in an MPEG-4 container.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128_000)
                setAudioSamplingRate(44_100)
                setOutputFile(outputFile)
                prepare()
                start()
            }

            val result = Arguments.createMap().apply {
                putString("status", "recording")
                putString("filePath", outputFile)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            AstroLog.e(TAG, "Start recording failed", e)
            // Clean up audio focus on error
            audioManagerHelper?.abandonAudioFocus()
            releaseRecorder()
            isRecording = false
            isPaused = false
            promise.reject("RECORDING_ERROR", "Failed to start: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        try {
            if (recorder == null) {
                promise.reject("STOP_ERROR", "No recording to stop")
                return
            }

            // Small delay before stopping to ensure recording is properly finalized
            Thread.sleep(100)

            try {
                // stop() throws RuntimeException when no valid audio was captured, for example
                // right after start. The unusable file is then deleted and the error passed on,
                // so the recorder is released and the call rejected.
                recorder?.stop()
            } catch (e: RuntimeException) {
                // Recording might already be stopped
                AstroLog.e(TAG, "Stop error (may be already stopped)", e)
                outputFile?.let { File(it).delete() }
                throw e
            }

            // Example: start at 0 ms, one finished 2000 ms pause, and a pause begun at 9000 ms
            // still open when stopping at 10000 ms give 10000 - 0 - 2000 - 1000 = 7000 ms of
            // audio.
            val duration = if (startTime > 0) {
                // A pause still in progress has not been added to totalPausedDuration yet
                val currentPause = if (isPaused) System.currentTimeMillis() - pausedTime else 0L
                System.currentTimeMillis() - startTime - totalPausedDuration - currentPause
            } else {
                0L
            }

            val filePath = outputFile

            // Release audio focus after recording to allow external music to resume
            AstroLog.d(TAG, "🎵 Stopping recording - abandoning audio focus (external music can resume)")
            audioManagerHelper?.abandonAudioFocus()

            // Clean up
            releaseRecorder()

            val result = Arguments.createMap().apply {
                putString("status", "stopped")
                putString("filePath", filePath)
                // The duration reaches JavaScript as a number of milliseconds.
                putDouble("duration", duration.toDouble())
            }
            promise.resolve(result)
        } catch (e: Exception) {
            AstroLog.e(TAG, "Stop failed", e)
            // Clean up audio focus on error
            audioManagerHelper?.abandonAudioFocus()
            // releaseRecorder resets every flag here, so after a failed stop the module is ready
            // for a fresh startRecording.
            releaseRecorder()
            promise.reject("STOP_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun pauseRecording(promise: Promise) {
        try {
            if (recorder == null || !isRecording) {
                promise.reject("PAUSE_ERROR", "No active recording")
                return
            }

            if (isPaused) {
                promise.reject("PAUSE_ERROR", "Already paused")
                return
            }

            // MediaRecorder.pause() and resume() need API level 24; if pause throws, isPaused and
            // pausedTime stay unchanged and the promise is rejected.
            recorder?.pause()
            isPaused = true
            pausedTime = System.currentTimeMillis()
            promise.resolve("Paused")
        } catch (e: Exception) {
            AstroLog.e(TAG, "Pause failed", e)
            promise.reject("PAUSE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun resumeRecording(promise: Promise) {
        try {
            if (recorder == null || !isRecording) {
                promise.reject("RESUME_ERROR", "No active recording session")
                return
            }

            if (!isPaused) {
                promise.reject("RESUME_ERROR", "Recording is not paused")
                return
            }

            val pauseDuration = System.currentTimeMillis() - pausedTime
            // Example: paused at 5000 ms and resumed at 8000 ms adds 3000 ms, which stopRecording
            // later subtracts from the elapsed time.
            totalPausedDuration += pauseDuration

            // Resume recorder
            recorder?.resume()
            isPaused = false
            promise.resolve("Resumed")
        } catch (e: Exception) {
            AstroLog.e(TAG, "Resume failed", e)
            promise.reject("RESUME_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun cancelRecording(promise: Promise) {
        try {
            // Always abandon audio focus on cancel to allow external music to resume
            AstroLog.d(TAG, "🎵 Cancelling recording - abandoning audio focus")
            audioManagerHelper?.abandonAudioFocus()

            // The recorder is released without stop(), so the partly written file is unusable and
            // is deleted next. With no session this still resolves, and since outputFile survives
            // a stop, the file of an already stopped recording is deleted too.
            releaseRecorder()

            // Delete the file if it exists
            outputFile?.let { file ->
                val fileObj = java.io.File(file)
                if (fileObj.exists()) {
                    fileObj.delete()
                }
            }

            promise.resolve("Cancelled")
        } catch (e: Exception) {
            AstroLog.e(TAG, "Cancel failed", e)
            // Ensure audio focus is abandoned even on error
            audioManagerHelper?.abandonAudioFocus()
            promise.reject("CANCEL_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getRecordingState(promise: Promise) {
        try {
            val state = Arguments.createMap().apply {
                putBoolean("isRecording", isRecording)
                putBoolean("isPaused", isPaused)
                // An empty string means this module instance has not yet created a file.
                putString("outputFile", outputFile ?: "")
            }
            promise.resolve(state)
        } catch (e: Exception) {
            promise.reject("STATE_ERROR", e.message, e)
        }
    }

    /**
     * Errors from release() are only logged, so the fields below are reset on every call,
     * including after failed starts and stops.
     */
    private fun releaseRecorder() {
        try {
            recorder?.release()
        } catch (e: Exception) {
            AstroLog.e(TAG, "Release error", e)
        }
        recorder = null
        isRecording = false
        isPaused = false
        startTime = 0
        pausedTime = 0
        totalPausedDuration = 0
    }
}
