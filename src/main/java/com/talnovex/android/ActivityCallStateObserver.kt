package com.talnovex.android

/**
 * Observer for call state changes
 *
 * Handles:
 * - INCOMING: No action
 * - RINGING: Start caller audio
 * - ONGOING: Stop caller audio, cancel timers and show ongoing call UI
 * - ENDED: Stop caller audio and end the call (VOICE_CALL_ENDED, service stop, close)
 * - null: Stop caller audio if the previous state was RINGING
 */
class ActivityCallStateObserver(
    private val activity: IncomingCallActivity
) : InCallModule.Companion.CallStateObserver {

    /**
     * Handle state changes from InCall SDK
     * Executes on main thread to ensure UI updates work correctly
     */
    override fun onCallStateChanged(state: CallState?, previousState: CallState?) {
        // Observer callbacks may arrive off the main thread. The handler changes views and
        // finishes the activity, so it is posted to the UI thread.
        activity.runOnUiThread { handleCallStateChange(state, activity, previousState) }

    }

    companion object {
        /**
         * Declared in the companion so it can be called directly with a state, without an observer
         * instance.
         */
        fun handleCallStateChange(state: CallState?, activity: IncomingCallActivity, previousState: CallState?) {
            try {
                when (state) {
                    CallState.INCOMING -> {

                    }

                    // Caller audio starts only here. ONGOING, ENDED and a null state that follows
                    // RINGING all stop it.
                    CallState.RINGING -> {
                        RingtoneModule.playCallerAudioStatic(activity)

                        // 🔊 AUDIO: Start caller ringtone - call is ringing
                        AstroLog.d("call", "🔊 [AUDIO] Caller audio started")
                    }

                    CallState.ONGOING -> {
                        // 🔇 AUDIO: Stop caller ringtone - call is now active
                        RingtoneModule.stopCallerAudioStatic(activity)
                        AstroLog.d("call", "🔇 [AUDIO] Caller audio stopped (call connected)")

                        // Ensure timer is stopped (safety check)
                        activity.countDownAnimator?.cancel()

                        // Cancel expiry timer since call accepted (safety check)
                        activity.expiryTimerRunnable?.let { runnable ->
                            IncomingCallActivity.expiryHandler.removeCallbacks(runnable)
                            // Cleared so that a repeated ONGOING event finds no runnable and skips
                            // the removal.
                            activity.expiryTimerRunnable = null
                        }

                        // Show ongoing call UI
                        activity.showOngoingUI()
                    }

                    CallState.ENDED -> {
                        // 🔇 AUDIO: Stop caller ringtone - call ended
                        RingtoneModule.stopCallerAudioStatic(activity)
                        AstroLog.d("call", "🔇 [AUDIO] Caller audio stopped (call ended)")

                        // Automatically close IncomingCallActivity when call ends: endCall() defaults
                        // to userInitiated = false, so it queues VOICE_CALL_ENDED, stops the service
                        // and finishes.
                        activity.endCall()
                    }

                    // A null state stops audio only when the previous state was RINGING. From any
                    // other state it does nothing.
                    null -> {
                        // 🔇 AUDIO: Stop caller ringtone if call failed/disconnected without ENDED state
                        if (previousState == CallState.RINGING) {
                            RingtoneModule.stopCallerAudioStatic(activity)
                            AstroLog.d("call", "🔇 [AUDIO] Caller audio stopped (state changed to null from RINGING)")
                        }
                        // Call state deactivated
                    }
                }
            } catch (e: Exception) {
                // Exceptions are logged and swallowed, so one failed transition cannot crash the
                // UI thread.
                AstroLog.e("IncomingCallActivity", "❌ Error handling state change: ${e.message}", e)
            }
        }
    }


}
