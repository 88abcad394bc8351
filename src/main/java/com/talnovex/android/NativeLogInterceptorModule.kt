package com.talnovex.android

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * React Native module that reads logcat output and rebroadcasts native Android logs
 * to JavaScript as "NativeLog" events. Logs are buffered while React Native is not ready.
 */
@Instrumented
class NativeLogInterceptorModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Each new module replaces the static reference, so emitLogStatic always targets the most
     * recently constructed instance.
     */
    init {
        instance = this
    }

    companion object {
        private const val TAG = "NativeLogInterceptor"
        private const val EVENT_NAME = "NativeLog"

        /**
         * Set in the constructor, cleared on destroy and read from any thread, so the volatile
         * read sees the current reference without locking.
         */
        @Volatile
        private var instance: NativeLogInterceptorModule? = null

        // Buffer for logs when React Native is not ready
        private val logBuffer = ConcurrentLinkedQueue<WritableMap>()
        /**
         * Written on the React method thread and the IO coroutine, and polled by the reader loop,
         * so a change must be visible across threads.
         */
        @Volatile
        private var isCapturing = false
        /**
         * Job and scope live in the companion and are shared by all instances, so stopCapture on
         * any instance cancels the one running reader.
         */
        private var logcatJob: Job? = null
        private var logcatScope: CoroutineScope? = null
        @Volatile
        private var logcatProcess: Process? = null

        /**
         * Static method to emit logs from other components
         * Uses the same buffering system to ensure logs are delivered even if React Native isn't ready
         */
        fun emitLogStatic(level: String, tag: String, message: String) {
            // Use the instance if available, otherwise buffer
            val module = instance
            // Sends directly only when a live instance has a JS runtime attached; otherwise the
            // entry waits in logBuffer until a flush.
            if (module != null && module.reactContext.hasActiveCatalystInstance()) {
                val alert = Arguments.createMap().apply {
                    putString("level", level)
                    putString("tag", tag)
                    putString("message", message)
                    putDouble("timestamp", System.currentTimeMillis().toDouble())
                }
                module.emitLogEvent(alert)
            } else {
                // Buffer the log if instance is not ready
                val alert = Arguments.createMap().apply {
                    putString("level", level)
                    putString("tag", tag)
                    putString("message", message)
                    putDouble("timestamp", System.currentTimeMillis().toDouble())
                }
                // The queue has no size limit, so entries accumulate until startCapture flushes
                // them.
                logBuffer.offer(alert)
            }
        }
    }

    override fun getName(): String {
        return "NativeLogInterceptor"
    }

    @ReactMethod
    fun isCapturing(promise: Promise) {
        promise.resolve(isCapturing)
    }

    override fun invalidate() {
        super.invalidate()
        stopCapture()
        instance = null
    }

    @ReactMethod
    fun startCapture() {
        if (isCapturing) {
            LogInstrumentation.d(TAG, "Log capture already started")
            return
        }

        // Set before launching so the reader loop is entered and a second call returns early.
        isCapturing = true

        // Start logcat streaming
        logcatScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // SupervisorJob keeps a failing child from cancelling the scope; IO suits the blocking
        // readLine calls.
        logcatJob = logcatScope?.launch {
            try {
                startLogcatReader()
                // Stream ended without a stop, so a later startCapture may launch a new reader.
                if (isActive) isCapturing = false
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Error in logcat reader", e)
                // Allows a later startCapture to launch a new reader after a failure.
                isCapturing = false // Reset flag on error
            }
        }

        // Flush any buffered logs
        flushBufferedLogs()

        LogInstrumentation.d(TAG, "Native log capture started")
    }

    @ReactMethod
    fun stopCapture() {
        if (!isCapturing) {
            return
        }

        // Cleared first so the reader loop exits at its next check and exceptions raised during
        // teardown are not reported as errors.
        isCapturing = false

        // Stop logcat reader
        logcatJob?.cancel()
        // Cancellation does not interrupt a blocked readLine; destroying the logcat process ends
        // the stream so the reader leaves at once.
        logcatProcess?.destroy()
        logcatProcess = null
        logcatScope?.cancel()
        logcatJob = null
        logcatScope = null

        LogInstrumentation.d(TAG, "Native log capture stopped")
    }

    /**
     * Flush buffered logs to React Native
     */
    private fun flushBufferedLogs() {
        // Without a JS runtime the entries stay queued for a later flush.
        if (!reactContext.hasActiveCatalystInstance()) {
            return
        }

        var count = 0
        // Entries offered while draining are sent too; poll can still return null if another
        // thread took the last one.
        while (logBuffer.isNotEmpty()) {
            val logData = logBuffer.poll()
            if (logData != null) {
                emitLogEvent(logData)
                count++
            }
        }

        if (count > 0) {
            LogInstrumentation.d(TAG, "Flushed $count buffered logs")
        }
    }

    /**
     * Start reading logcat output and emit each parsed line
     */
    private suspend fun startLogcatReader() {
        val packageName = reactContext.packageName
        LogInstrumentation.d(TAG, "Starting logcat reader for package: $packageName")

        // Read only E level logs, for this package and for all other tags
        // Use -v threadtime for detailed timestamps
        val processBuilder = ProcessBuilder(
            "logcat",
            "-v", "threadtime",
            "-s", "$packageName:E",  // Show only E for this package
            "*:E"  // Show E for all other tags
        )
        LogInstrumentation.d(TAG, "Starting logcat process...")

        var process: Process? = null
        var reader: BufferedReader? = null

        try {
            // The logcat child keeps running, so the stream normally ends only when the process is
            // destroyed.
            process = processBuilder.start()
            logcatProcess = process
            reader = BufferedReader(InputStreamReader(process.inputStream))

            LogInstrumentation.d(TAG, "Logcat process started successfully, reading logs...")

            var lineCount = 0
            var emittedCount = 0

            // Read lines until the stream ends or capture is stopped
            while (isCapturing && currentCoroutineContext().isActive) {
                // Blank lines come back as "", so only end of stream ends the loop.
                val line = reader.readLine() ?: break // Break when stream ends (null), not when empty
                lineCount++

                // Log progress every 50 lines
                if (lineCount % 50 == 0) {
                    LogInstrumentation.d(TAG, "Processed $lineCount log lines, emitted $emittedCount")
                }

                val emitted = parseAndEmitLog(line)
                if (emitted) {
                    emittedCount++
                }
            }

            LogInstrumentation.d(TAG, "Logcat reader finished. Total lines: $lineCount, Emitted: $emittedCount")
        } catch (e: Exception) {
            if (isCapturing) {
                LogInstrumentation.e(TAG, "Error reading logcat", e)
                e.printStackTrace()
            }
        } finally {
            // Separate try blocks so a failing close still lets the logcat process be destroyed.
            try {
                reader?.close()
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Error closing reader", e)
            }
            try {
                process?.destroy()
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Error destroying process", e)
            }
        }
    }

    /**
     * Parse a logcat line and emit it to React Native
     * Skips empty lines, this module's own logs and messages shorter than 2 characters
     */
    private fun parseAndEmitLog(line: String): Boolean {
        try {
            // Skip empty lines
            if (line.trim().isEmpty()) return false

            // Detect the priority letter, surrounded by whitespace or followed by '/'
            val level = when {
                // Checks run in order and scan the whole line, message included; "1234 5678 E
                // MyTag: a W b" is ERROR because E is tested first.
                Regex(".*\\sE\\s.*").matches(line) || Regex(".*\\sE/.*").matches(line) ||
                    line.contains(" E ") || line.contains(" E/") -> "ERROR"
                Regex(".*\\sW\\s.*").matches(line) || Regex(".*\\sW/.*").matches(line) ||
                    line.contains(" W ") || line.contains(" W/") -> "WARN"
                Regex(".*\\sI\\s.*").matches(line) || Regex(".*\\sI/.*").matches(line) ||
                    line.contains(" I ") || line.contains(" I/") -> "INFO"
                // V lines map to DEBUG, as does a line with no priority letter at all.
                Regex(".*\\sD\\s.*").matches(line) || Regex(".*\\sD/.*").matches(line) ||
                    line.contains(" D ") || line.contains(" D/") ||
                    Regex(".*\\sV\\s.*").matches(line) || Regex(".*\\sV/.*").matches(line) ||
                    line.contains(" V ") || line.contains(" V/") -> "DEBUG"
                else -> "DEBUG"
            }

            var tag = "Unknown"
            var message = line.trim()

            // Split at the tag separator into a header (timestamp, ids, priority, tag) and the message
            val colonIndex = line.indexOf(": ")
            if (colonIndex > 0) {
                val header = line.substring(0, colonIndex).trim()
                message = line.substring(colonIndex + 1).trim()

                // Take the tag from the first pattern that matches the header
                val tagPatterns = listOf(
                    Regex("\\s([A-Za-z0-9_.]+)\\s*\$"),
                    Regex("\\s([A-Za-z0-9_.]+)\\s*:"),
                    Regex("([A-Za-z0-9_.]+)\\s*:"),
                    Regex("\\s([A-Za-z0-9_.]+)\\s")
                )
                // The first pattern takes the last word of the header, "MyTag" above; the rest
                // apply only when it fails.
                for (tagPattern in tagPatterns) {
                    val matchResult = tagPattern.find(header) ?: continue
                    tag = matchResult.groupValues[1]
                    break
                }
            }

            // Skip if this is our own interceptor log to prevent loops
            if (tag == "NativeLogInterceptor" || tag == "NativeLogInterceptor" ||
                line.contains("NativeLogInterceptor") || line.contains("NativeLogReceiver")) {
                return false
            }

            // Only filter out very empty or invalid logs
            if (message.length < 2) {
                return false
            }

            // Emit to React Native via same path as native logs
            val alert = Arguments.createMap().apply {
                putString("level", level)
                putString("tag", tag)
                putString("message", message)
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }

            // Buffered entries also count as emitted in the reader's progress counts.
            if (reactContext.hasActiveCatalystInstance()) {
                emitLogEvent(alert)
                return true
            } else {
                // Buffer the log if React Native is not ready
                logBuffer.offer(alert)
                return true
            }
        } catch (e: Exception) {
            // Only log parsing errors occasionally to avoid noise
            if (System.currentTimeMillis() % 10000 < 100) {
                LogInstrumentation.w(TAG, "Error parsing log line: ${line.take(100)}", e)
            }
            return false
        }
    }

    /**
     * Emit LOG event to React Native via DeviceEventEmitter
     */
    internal fun emitLogEvent(eventData: WritableMap) {
        try {
            // Log for debugging - check if we're receiving events
            val tag = eventData.getString("tag") ?: "Unknown"
            val level = eventData.getString("level") ?: "DEBUG"
            // Same sampling over a 30 s window, about one call in 300.
            if (System.currentTimeMillis() % 30000 < 100) { // Log occasionally to avoid noise
                LogInstrumentation.d(TAG, "Emitting log event: tag=$tag, level=$level")
            }

            // Use modern API: getJSModule with RCTDeviceEventEmitter
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, eventData)
        } catch (e: Exception) {
            // Only log occasionally to avoid noise
            if (System.currentTimeMillis() % 10000 < 100) {
                LogInstrumentation.e(TAG, "Error emitting log event to React Native", e)
            }
        }
    }
}
