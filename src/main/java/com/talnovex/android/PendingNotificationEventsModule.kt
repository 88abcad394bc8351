/*
 * Holds notification events raised in native code until React Native JavaScript fetches them, and
 * lets native code prompt JavaScript to fetch. The queue and the registered JS callback both live
 * in the companion object, so every module instance shares them and they outlive any single React
 * context. Native code stores an event with storePendingEventStatic and then calls
 * triggerCallbackStatic. The callback is invoked with no arguments, so events reach JavaScript
 * only through getPendingEvents, which drains the queue. Native stores replace whatever is queued,
 * while storePendingEvent from JavaScript appends without clearing.
 */
package com.talnovex.android

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Module that keeps a shared queue of pending notification events.
 * Events are stored here until React Native retrieves them.
 */
@Instrumented
class PendingNotificationEventsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "PendingNotificationEvents"
        /**
         * ConcurrentLinkedQueue lets native threads and the bridge thread add and poll without
         * locks. Its size() walks the queue and is not exact while other threads change it.
         */
        private val pendingEvents = ConcurrentLinkedQueue<WritableMap>()
        @Volatile
        private var jsCallback: Callback? = null

        // Store a pending event from native code
        // Clears old events before storing the new one
        fun storePendingEventStatic(eventData: WritableMap) {
            val previousSize = pendingEvents.size
            // Example: with two events queued, previousSize is 2, both are dropped, and the queue
            // ends with size 1, holding only eventData.
            if (previousSize > 0) {
                pendingEvents.clear()
                LogInstrumentation.d(TAG, "Cleared $previousSize old pending event(s) before storing new event")
            }
            pendingEvents.offer(eventData)
            LogInstrumentation.d(TAG, "Stored pending event. Queue size: ${pendingEvents.size}")
        }

        // Trigger the JS callback if registered
        // NOTE: This only triggers the callback - it does NOT process events
        fun triggerCallbackStatic() {
            // Copying to a local keeps a concurrent setCallback(null) from turning the non-null
            // check into a null invoke.
            val callback = jsCallback
            LogInstrumentation.d(TAG, "========================================")
            LogInstrumentation.d(TAG, "triggerCallbackStatic() called")
            LogInstrumentation.d(TAG, "Callback is: ${if (callback != null) "REGISTERED" else "NULL (not registered)"}")
            LogInstrumentation.d(TAG, "Current queue size: ${pendingEvents.size}")
            LogInstrumentation.d(TAG, "========================================")

            if (callback != null) {
                try {
                    LogInstrumentation.d(TAG, "📞 Invoking JS callback...")
                    // The queue is left untouched here, so events stay until JavaScript calls
                    // getPendingEvents or clearPendingEvents.
                    callback.invoke()
                    LogInstrumentation.d(TAG, "✅ Triggered JS callback successfully")
                } catch (e: Exception) {
                    LogInstrumentation.e(TAG, "❌ Error triggering JS callback: ${e.message}", e)
                    e.printStackTrace()
                    // If callback fails, events remain in queue
                }
            } else {
                LogInstrumentation.w(TAG, "⚠️ JS callback not registered yet - events will be processed on mount")
                LogInstrumentation.w(TAG, "React Native may not be ready yet, or useIncomingChatNativeEvents not mounted")
            }
        }
    }

    override fun getName(): String {
        return "PendingNotificationEvents"
    }

    @ReactMethod
    fun setCallback(callback: Callback?) {
        try {
            // Passing null unregisters the callback, after which triggerCallbackStatic only logs
            // warnings.
            jsCallback = callback
            if (callback != null) {
                LogInstrumentation.d(TAG, "✅ JS callback registered successfully")
            } else {
                LogInstrumentation.d(TAG, "ℹ️  JS callback unregistered")
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "❌ Error setting callback: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getPendingEvents(promise: Promise) {
        try {
            val events = Arguments.createArray()
            var count = 0
            // The loop drains until the queue is empty, including events added while it runs. poll
            // can still return null if another thread empties the queue between the check and the
            // poll, hence the null test.
            while (pendingEvents.isNotEmpty()) {
                val event = pendingEvents.poll()
                if (event != null) {
                    events.pushMap(event)
                    count++
                }
            }
            LogInstrumentation.d(TAG, "Retrieved $count pending events. Queue is now empty.")
            // The promise resolves an array in insertion order, which is empty when nothing was
            // queued.
            promise.resolve(events)
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error getting pending events: ${e.message}", e)
            promise.reject("ERROR", "Failed to get pending events: ${e.message}")
        }
    }

    @ReactMethod
    fun clearPendingEvents() {
        try {
            val size = pendingEvents.size
            // Events stored between reading size and clearing are dropped too, so the logged count
            // can be lower than the number removed.
            pendingEvents.clear()
            LogInstrumentation.d(TAG, "Cleared $size pending events")
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error clearing pending events: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getPendingEventsCount(promise: Promise) {
        try {
            // The count can already be stale when JavaScript reads it if stores or drains run
            // concurrently.
            promise.resolve(pendingEvents.size)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to get pending events count: ${e.message}")
        }
    }

    @ReactMethod
    fun storePendingEvent(eventData: ReadableMap) {
        try {
            val writableMap = Arguments.createMap()
            // The ReadableMap is copied into a new WritableMap because the queue holds
            // WritableMap, and getPendingEvents hands each one to pushMap.
            writableMap.merge(eventData)
            // Unlike storePendingEventStatic, this appends without clearing, so several JS-stored
            // events can queue up.
            pendingEvents.offer(writableMap)
            LogInstrumentation.d(TAG, "Stored pending event via React method. Queue size: ${pendingEvents.size}")
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error storing pending event: ${e.message}", e)
        }
    }
}
