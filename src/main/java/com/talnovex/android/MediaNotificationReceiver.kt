/*
 * Turns notification button broadcasts into calls on process-wide callbacks. The incoming action
 * is matched against MediaNotificationManager's three ACTION_ constants and the matching callback
 * runs. A null intent, an unknown action or an unset callback does nothing.
 */
package com.talnovex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
class MediaNotificationReceiver : BroadcastReceiver() {
    
    companion object {
        /**
         * Held in the companion object, so each receiver instance sees what the host set earlier.
         * These are separate from the manager's session callbacks.
         */
        var onPlayCallback: (() -> Unit)? = null
        var onPauseCallback: (() -> Unit)? = null
        var onStopCallback: (() -> Unit)? = null
    }
    
    override fun onReceive(context: Context?, intent: Intent?) {
        LogInstrumentation.d("MediaReceiver", "Received action: ${intent?.action}")
        
        
        when (intent?.action) {
            MediaNotificationManager.ACTION_PLAY -> {
                LogInstrumentation.d("MediaReceiver", "Play button clicked")
                onPlayCallback?.invoke()
            }
            MediaNotificationManager.ACTION_PAUSE -> {
                LogInstrumentation.d("MediaReceiver", "Pause button clicked")
                onPauseCallback?.invoke()
            }
            MediaNotificationManager.ACTION_STOP -> {
                LogInstrumentation.d("MediaReceiver", "Stop button clicked")
                onStopCallback?.invoke()
            }
        }
    }
}
