/*
 * Listens for the user-present broadcast, sent once the device is unlocked, and asks
 * IncomingCallNotificationManager to re-show any pending heads-up notification.
 */
package com.talnovex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Receiver that listens for screen unlock events and re-shows pending heads-up notifications.
 */
@Instrumented
class ScreenUnlockReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "ScreenUnlockReceiver"
    }
    
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent ends the call with no work.
        if (context == null || intent == null) return
        
        // The when has no else branch, so any action other than ACTION_USER_PRESENT is ignored.
        when (intent.action) {
            Intent.ACTION_USER_PRESENT -> {
                LogInstrumentation.d(TAG, "Screen unlocked, checking for pending heads-up notifications")
                
                // Re-show pending heads-up notification
                IncomingCallNotificationManager.reShowHeadsUpOnUnlock(context)
            }
        }
    }
}
