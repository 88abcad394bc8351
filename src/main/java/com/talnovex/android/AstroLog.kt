/*
 * Sends each log line through New Relic's LogInstrumentation and also hands it to
 * NativeLogInterceptorModule.emitLogStatic, tagged with a level string.
 */
package com.talnovex.android

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Logging utility that writes through New Relic's LogInstrumentation
 * and forwards each entry to React Native.
 */
@Instrumented
object AstroLog {
  private fun emitToReactNative(level: String, tag: String, message: String) {
    // Exceptions from the forwarding path are swallowed, so a failure there does not reach the
    // caller of the logging method.
    try {
      NativeLogInterceptorModule.emitLogStatic(level, tag, message)
    } catch (e: Exception) {
    }
  }

  fun d(tag: String, message: String) {
    LogInstrumentation.d(tag, message)
    emitToReactNative("DEBUG", tag, message)
  }

  fun i(tag: String, message: String) {
    LogInstrumentation.i(tag, message)
    emitToReactNative("INFO", tag, message)
  }

  fun w(tag: String, message: String, throwable: Throwable? = null) {
    // With a throwable, the forwarded message gets a newline and the full stack trace appended,
    // while LogInstrumentation receives the message and throwable separately.
    if (throwable != null) {
      LogInstrumentation.w(tag, message, throwable)
      emitToReactNative("WARN", tag, "$message\n${throwable.stackTraceToString()}")
    } else {
      LogInstrumentation.w(tag, message)
      emitToReactNative("WARN", tag, message)
    }
  }

  /**
   * Same pattern as w: for example, e(tag, "boom", ex) forwards "boom", a newline and ex's stack
   * trace under level ERROR.
   */
  fun e(tag: String, message: String, throwable: Throwable? = null) {
    if (throwable != null) {
      LogInstrumentation.e(tag, message, throwable)
      emitToReactNative("ERROR", tag, "$message\n${throwable.stackTraceToString()}")
    } else {
      LogInstrumentation.e(tag, message)
      emitToReactNative("ERROR", tag, message)
    }
  }
}
