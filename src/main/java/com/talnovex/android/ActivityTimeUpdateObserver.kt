package com.talnovex.android

import android.widget.TextView

/**
 * Observer for call time updates
 * Updates the UI with remaining time countdown for ongoing calls
 */
class ActivityTimeUpdateObserver(
    private val activity: IncomingCallActivity
) : InCallModule.TimeUpdateObserver {

    /**
     * Receives remaining time updates from InCall SDK
     * Updates the UI with remaining call time for ongoing calls
     *
     * @param remainingSeconds Remaining time in seconds
     */
    override fun onTimeUpdate(remainingSeconds: Int) {
        // Posted to the UI thread because the update reads and writes views.
        activity.runOnUiThread { updateRemainingTime(activity, remainingSeconds) }
    }

    companion object {

        /**
         * The remaining time is always stored. The text only changes while ONGOING.
         */
        fun updateRemainingTime(
            activity: IncomingCallActivity,
            remainingTimeSeconds: Int
        ) {
            // Update state
            activity.callEndsInSeconds = remainingTimeSeconds

            // Only update UI for ongoing calls
            if (activity.getCurrentState() == CallState.ONGOING) {
                val callTimerText = activity.findViewById<TextView>(R.id.callTimerText)

                // Update the countdown text
                // Convert to hours, minutes and seconds: "Hh:MMm:SSs"
                val hours = remainingTimeSeconds / 3600
                val minutes = (remainingTimeSeconds % 3600) / 60
                val seconds = remainingTimeSeconds % 60
                // Example: 3725 seconds gives "1h:02m:05s". Hours are not padded or wrapped at 24.
                val timeText = String.format("%dh:%02dm:%02ds", hours, minutes, seconds)


                // findViewById returns null when the view is missing from the layout, so these
                // writes are null-safe.
                callTimerText?.text = timeText
                callTimerText?.visibility = TextView.VISIBLE
            }

            // End call immediately when remaining time reaches 0
            if (remainingTimeSeconds <= 0) {
                // This check runs in every state, not just ONGOING. Zero or negative values end
                // the call without showing a call status.
                activity.endCall(userInitiated = false)
            }
        }
    }
}
