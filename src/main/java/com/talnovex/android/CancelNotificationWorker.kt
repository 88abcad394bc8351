/*
 * A WorkManager job that logs a timestamped banner when run, dismisses the call notification
 * through NotificationHelper and reports success. WORK_TAG is the shared tag used to find or
 * cancel this work as a group.
 */
package com.talnovex.android

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Worker to automatically cancel incoming call notification after specified duration
 */
@Instrumented
class CancelNotificationWorker(
    ctx: Context,
    params: WorkerParameters
) : Worker(ctx, params) {

    companion object {
        private const val TAG = "CancelNotificationWorker"
        /**
         * The enqueue and cancel calls must use this same value for the tag to match.
         */
        const val WORK_TAG = "cancel_incoming_call_notification"
    }

    override fun doWork(): Result {
        // The timestamp uses the default locale and time zone at millisecond precision and appears
        // only in the log line below.
        val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
            .format(Date(System.currentTimeMillis()))
        LogInstrumentation.d(TAG, "========================================")
        LogInstrumentation.d(TAG, "⏰ doWork() called at $timestamp")
        LogInstrumentation.d(TAG, "Auto-dismiss timeout reached")
        LogInstrumentation.d(TAG, "========================================")

        // Dismiss the notification
        NotificationHelper.dismissNotification(applicationContext)

        LogInstrumentation.d(TAG, "✅ Worker completed successfully")
        // Success is returned whenever dismissNotification returns normally, so WorkManager does
        // not retry this work.
        return Result.success()
    }
}
