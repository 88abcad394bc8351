package com.talnovex.android

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.TaskStackBuilder

/**
 * Helper object to launch IncomingCallActivity
 *
 * This class provides a centralized way to launch the incoming call screen
 * with the necessary activity stack setup (MainActivity -> IncomingCallActivity).
 */
object IncomingCallLauncher {

    private const val TAG = "IncomingCallLauncher"

    /**
     * Launches IncomingCallActivity with proper activity stack setup
     *
     * If MainActivity does not exist yet, this creates the stack:
     * 1. MainActivity (parent)
     * 2. IncomingCallActivity (top) - shows incoming call UI
     *
     * @param context Application or Activity context
     * @param callState Current call state
     * @param notificationData Notification data passed to the activity
     * @param callerImage Caller image, added only when not null
     * @param astroId Astro id, added only when not null
     * @param isVoiceCall Whether this is an audio-only call (default: false)
     * @param channel Push notification channel identifier
     * @param launchedFromCode Whether the launch was triggered from code
     * @param expiryTimeMillis Expiry time, added only when greater than 0
     */
    fun launch(
        context: Context,
        callState: String,
        notificationData: String?,
        callerImage: String? = null,
        astroId: String? = null,
        isVoiceCall: Boolean = false,
        channel: String? = null,
        launchedFromCode: Boolean = false,
        expiryTimeMillis: Long = 0L
    ) {
        // Any failure while building or starting the intents is logged and swallowed. The caller
        // gets no signal that the launch failed.
        try {
            // Create intent for IncomingCallActivity
            val callIntent = Intent(context, IncomingCallActivity::class.java).apply {
                putExtra("callState", callState)
                putExtra("notification_data", notificationData)
                // Null optional values are left out instead of stored as null, so hasExtra() is
                // false for them.
                if (callerImage != null) {
                    putExtra("caller_image", callerImage)
                }
                if (astroId != null) {
                    putExtra("astro_id", astroId)
                }
                // isVoiceCall and launched_from_code are always written, even when false.
                putExtra("isVoiceCall", isVoiceCall)
                if (channel != null) {
                    putExtra("channel", channel)
                }
                putExtra("launched_from_code", launchedFromCode)
                // An expiry of zero or less is omitted entirely, so the activity sees no expiry
                // extra.
                if (expiryTimeMillis > 0L) {
                    putExtra("expiryTimeMillis", expiryTimeMillis)
                }
            }

            // A task stack is built only when MainActivity is absent. That way, Back from the call
            // screen always has MainActivity beneath it.
            if (MainActivity.doesMainActivityExist()) {
                // MainActivity already exists - launch call activity on top
                Log.d(TAG, "📱 MainActivity exists - launching call activity on top")
                Log.d(TAG, "   Visible: ${MainActivity.isRNAppVisible()}")

                // NEW_TASK is required when context is not an Activity. SINGLE_TOP with CLEAR_TOP
                // reuses an existing call screen and delivers this intent to onNewIntent instead
                // of creating a second one.
                callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                   Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                   Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                   Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

                context.startActivity(callIntent)
                Log.d(TAG, "✅ IncomingCallActivity launched over existing MainActivity")
            } else {
                // No MainActivity exists yet - build the activity stack
                Log.d(TAG, "📱 MainActivity doesn't exist - building activity stack")

                // Create MainActivity intent (parent)
                val mainIntent = Intent(context, MainActivity::class.java)
                // Starting a stack from a non-Activity context needs NEW_TASK on the root intent.
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                // Build activity stack: MainActivity -> IncomingCallActivity
                val stackBuilder = TaskStackBuilder.create(context)
                // This also inserts any parent activities declared for MainActivity, below it.
                stackBuilder.addNextIntentWithParentStack(mainIntent)  // Add MainActivity
                stackBuilder.addNextIntent(callIntent)                 // Add IncomingCallActivity on top

                // Launch the stack (MainActivity will be created and IncomingCallActivity on top)
                stackBuilder.startActivities()
                Log.d(TAG, "✅ Activity stack created: [MainActivity → IncomingCallActivity]")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to launch IncomingCallActivity: ${e.message}", e)
        }
    }
}
