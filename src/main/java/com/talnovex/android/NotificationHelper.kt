/*
 * Tears down the incoming-call notification from native code. dismissNotification and
 * dismissNotificationOnly run the same sequence: they stop the ringtone, cancel notification IDs
 * 9999 and 10000, cancel the tagged WorkManager work through cancelAutoDismissTask, and clear
 * IncomingCallNotificationManager's pending heads-up state. Only dismissNotification then asks
 * IncomingCallActivity to close its current instance. All the steps sit in one try block, so an
 * exception in an early step skips every later one and is only logged.
 */
package com.talnovex.android

import android.app.NotificationManager
import android.content.Context

import androidx.work.WorkManager

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
object NotificationHelper {
    private const val TAG = "NotificationHelper"

    /**
     * Cancels the auto-dismiss task using WorkManager
     */
    fun cancelAutoDismissTask(context: Context) {
        try {
            val workManager = WorkManager.getInstance(context)
            // Cancelling by tag stops every queued or running request carrying this tag, not just
            // the latest. A tag with no work attached does nothing, so the string has to match the
            // tag used when the work is enqueued.
            workManager.cancelAllWorkByTag("cancel_incoming_call_notification")
            LogInstrumentation.d(TAG, "✅ Canceled scheduled auto-dismiss WorkManager task")
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "❌ Failed to cancel auto-dismiss: ${e.message}", e)
        }
    }

    /**
     * Dismisses the incoming call notification and closes the IncomingCallActivity.
     */
    fun dismissNotification(context: Context) {
        LogInstrumentation.d(TAG, "========================================")
        LogInstrumentation.d(TAG, "dismissNotification() called")
        LogInstrumentation.d(TAG, "========================================")

        try {
            // Stop ringtone before canceling notification
            IncomingCallNotificationManager.stopRingtonePublic()

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Check if notification exists
            val hasNotification = notificationManager.activeNotifications?.any { it.id == 9999 } ?: true
            LogInstrumentation.d(TAG, "Has active notification: $hasNotification")

            // cancel(9999) and cancel(10000) remove only notifications posted with no tag.
            notificationManager.cancel(9999)

            // Also cancel notification ID 10000
            notificationManager.cancel(10000)

            LogInstrumentation.d(TAG, "✅ Notification cancel() called for both IDs")

            // Cancel auto-dismiss WorkManager task
            cancelAutoDismissTask(context)

            // Clear pending heads-up state
            IncomingCallNotificationManager.clearPendingHeadsUp()

            // Attempt to close IncomingCallActivity if it's still open
            LogInstrumentation.d(TAG, "📡 Attempting to close IncomingCallActivity via static reference")
            // Closing the activity runs last, so it happens only after the notification, ringtone,
            // work and heads-up state are already cleared. If any earlier step throws, the
            // activity stays open.
            IncomingCallActivity.closeCurrentInstance()
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "❌ Failed to dismiss notification: ${e.message}", e)
        }
    }

    /**
     * Dismisses the notification ONLY - does NOT close IncomingCallActivity.
     */
    fun dismissNotificationOnly(context: Context) {
        LogInstrumentation.d(TAG, "========================================")
        LogInstrumentation.d(TAG, "dismissNotificationOnly() called (keeping activity open)")
        LogInstrumentation.d(TAG, "========================================")

        // Same steps as dismissNotification minus closing IncomingCallActivity. Edits to one
        // sequence usually need mirroring in the other.
        try {
            // Stop ringtone before canceling notification
            IncomingCallNotificationManager.stopRingtonePublic()

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Check if notification exists
            val hasNotification = notificationManager.activeNotifications?.any { it.id == 9999 } ?: true
            LogInstrumentation.d(TAG, "Has active notification: $hasNotification")

            notificationManager.cancel(9999)

            // Also cancel notification ID 10000
            notificationManager.cancel(10000)

            LogInstrumentation.d(TAG, "✅ Notification cancel() called for both IDs")

            // Cancel auto-dismiss WorkManager task
            cancelAutoDismissTask(context)

            // Clear pending heads-up state
            IncomingCallNotificationManager.clearPendingHeadsUp()

            LogInstrumentation.d(TAG, "✅ Notification dismissed, activity remains open")
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "❌ Failed to dismiss notification: ${e.message}", e)
        }
    }
}
