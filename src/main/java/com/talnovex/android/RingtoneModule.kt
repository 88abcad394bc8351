package com.talnovex.android

import android.content.Context
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Native module for playing and stopping call ringtones
 * Uses Android's default ringtone and the bundled caller audio
 */
@Instrumented
class RingtoneModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    /**
     * The companion keeps the most recently constructed module so native code without a React
     * context reference can start or stop caller audio.
     */
    companion object {
        private const val TAG_CALL = "call"
        /**
         * Set in init and read from any thread; volatile makes the newest instance visible without
         * locking.
         */
        @Volatile
        private var moduleInstance: RingtoneModule? = null
        
        /**
         * Static method to play caller audio in a loop
         */
        fun playCallerAudioStatic(context: Context) {
            // The fallback runs only when no instance has been stored yet, because playCallerAudio
            // returns Unit rather than null.
            moduleInstance?.playCallerAudio()
                ?: run {
                    try {
                        // Every step is a safe cast or safe call, so a missing application, host,
                        // context or module reaches the error log below instead of throwing.
                        val application = context.applicationContext as? MainApplication
                        val reactNativeHost = application?.reactNativeHost
                        val reactInstanceManager = reactNativeHost?.reactInstanceManager
                        val currentReactContext = reactInstanceManager?.currentReactContext as? ReactApplicationContext
                        if (currentReactContext != null) {
                            val module = currentReactContext.getNativeModule(RingtoneModule::class.java)
                            if (module != null) {
                                module.playCallerAudio()
                                // The return skips the error log, which only reports the case
                                // where no module could be found.
                                return
                            }
                        }
                        LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Could not get module instance")
                    } catch (e: Exception) {
                        LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Failed to play caller audio: ${e.message}", e)
                    }
                }
        }
        
        /**
         * Static method to stop caller audio
         */
        fun stopCallerAudioStatic(context: Context) {
            // Same lookup as playCallerAudioStatic, ending in stopCallerAudio instead.
            moduleInstance?.stopCallerAudio()
                ?: run {
                    try {
                        val application = context.applicationContext as? MainApplication
                        val reactNativeHost = application?.reactNativeHost
                        val reactInstanceManager = reactNativeHost?.reactInstanceManager
                        val currentReactContext = reactInstanceManager?.currentReactContext as? ReactApplicationContext
                        if (currentReactContext != null) {
                            val module = currentReactContext.getNativeModule(RingtoneModule::class.java)
                            if (module != null) {
                                module.stopCallerAudio()
                                return
                            }
                        }
                        LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Could not get module instance")
                    } catch (e: Exception) {
                        LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Failed to stop caller audio: ${e.message}", e)
                    }
                }
        }
    }
    
    /**
     * Each field is null whenever nothing is held, and is cleared right after release so a
     * released instance is never touched again.
     */
    private var callerPlayer: MediaPlayer? = null
    private var ringtone: android.media.Ringtone? = null
    private var notificationPlayer: MediaPlayer? = null
    
    // CRITICAL: Handler to ensure operations run on UI thread
    private val handler = Handler(Looper.getMainLooper())
    
    // Store pending runnables so we can cancel them if needed
    private var pendingPlayRunnable: Runnable? = null
    /**
     * Kept so that stopRingtone can cancel a play that has been posted but has not run yet.
     */
    private var pendingRingtoneRunnable: Runnable? = null
    
    /**
     * A module built on reload replaces the stored instance, so static calls always reach the
     * newest one.
     */
    init {
        // Store instance for static access
        moduleInstance = this
    }
    
    /**
     * JavaScript looks the module up by this exact string.
     */
    override fun getName(): String {
        return "RingtoneModule"
    }
    
    /**
     * Play caller audio in a loop
     * Uses res/raw/caller.mp3 if available
     * Thread-safe: synchronized to prevent race conditions
     * CRITICAL: Runs on UI thread to ensure MediaPlayer works correctly
     */
    @ReactMethod
    @Synchronized
    fun playCallerAudio() {
        // Order matters: cancel the pending start, release the current player, then post the new
        // start, so quick repeated calls leave at most one player looping.
        try {
            // CRITICAL: Cancel any pending play operations to prevent race conditions
            pendingPlayRunnable?.let {
                handler.removeCallbacks(it)
                pendingPlayRunnable = null
            }
            
            // Stop any previous player first (synchronized ensures this is atomic)
            stopCallerAudio()
            
            // CRITICAL: Post to UI thread to ensure MediaPlayer operations work correctly
            lateinit var runnable: Runnable
            runnable = Runnable {
                synchronized(this@RingtoneModule) {
                // Skip if a stop or a newer play has replaced this start in the meantime.
                if (pendingPlayRunnable !== runnable) return@Runnable
                // This runs on the main thread once the 50 ms delay has passed, unless a stop or
                // another play removes it first.
                try {
                    // Stop any previous player
                    if (callerPlayer != null) {
                        // This covers a player that an earlier runnable created after the stop
                        // above had already run.
                        LogInstrumentation.w(TAG_CALL, "⚠️ [RingtoneModule] Previous player still exists, forcing release")
                        try {
                            callerPlayer?.release()
                        } catch (e: Exception) {
                            LogInstrumentation.w(TAG_CALL, "⚠️ [RingtoneModule] Error releasing previous player: ${e.message}")
                        }
                        callerPlayer = null
                    }
                    
                    val context = reactApplicationContext
                    // Check if caller.mp3 exists in res/raw
                    val resourceId = context.resources.getIdentifier(
                        "caller",
                        "raw",
                        context.packageName
                    )
                    
                    // getIdentifier returns 0 when there is no raw resource named caller, so a
                    // build without the file only logs a warning.
                    if (resourceId != 0) {
                        // CRITICAL: MediaPlayer.create can throw, handle errors gracefully
                        try {
                            // MediaPlayer.create returns an already prepared player, or null on
                            // failure, so start can follow with no prepare call.
                            callerPlayer = MediaPlayer.create(context, resourceId)
                            if (callerPlayer != null) {
                                // Looping keeps the audio going until stopCallerAudio releases the
                                // player.
                                callerPlayer?.isLooping = true // Loop the caller audio
                                
                                // CRITICAL: Add error listener for MediaPlayer errors
                                callerPlayer?.setOnErrorListener { mp, what, extra ->
                                    LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] MediaPlayer error: what=$what, extra=$extra")
                                    // CRITICAL: Always release MediaPlayer on error to prevent resource leaks
                                    // This ensures the player is cleaned up even if we can't recover
                                    try {
                                        // Releases the failing player and clears callerPlayer so a
                                        // later stop does not act on a released instance.
                                        mp?.release()
                                    } catch (e: Exception) {
                                        LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Error releasing player after error: ${e.message}")
                                    }
                                    callerPlayer = null
                                    // Returning true marks the error as handled, so the completion
                                    // listener is not invoked afterwards.
                                    true // Error handled
                                }
                                
                                callerPlayer?.start()
                                LogInstrumentation.d(TAG_CALL, "✅ [RingtoneModule] Caller audio started")
                            } else {
                                LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Failed to create MediaPlayer (returned null)")
                            }
                        } catch (e: Exception) {
                            LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Exception creating MediaPlayer: ${e.message}", e)
                            callerPlayer = null
                        }
                    } else {
                        LogInstrumentation.w(TAG_CALL, "⚠️ [RingtoneModule] caller.mp3 resource not found (resourceId=0)")
                    }
                    // Cleared once the runnable has run, since there is nothing left to cancel.
                    pendingPlayRunnable = null
                } catch (e: Exception) {
                    LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Error playing caller audio: ${e.message}", e)
                    pendingPlayRunnable = null
                }
                }
            }
            
            pendingPlayRunnable = runnable
            // For 50 ms a stop call can still remove this runnable, and then nothing plays.
            handler.postDelayed(runnable, 50)
        } catch (e: Exception) {
            LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Error in playCallerAudio: ${e.message}", e)
            pendingPlayRunnable = null
        }
    }
    
    /**
     * Stop caller audio playback
     * Thread-safe: synchronized to prevent race conditions
     */
    @ReactMethod
    @Synchronized
    fun stopCallerAudio() {
        try {
            // CRITICAL: Cancel any pending play operations
            pendingPlayRunnable?.let {
                handler.removeCallbacks(it)
                pendingPlayRunnable = null
            }
            
            // Check and stop player atomically
            val playerToStop = callerPlayer
            // With no player this does nothing, so calling stop repeatedly is harmless.
            if (playerToStop != null) {
                // Stop immediately without posting to UI thread to avoid delays
                try {
                    // stop is called only while playing; release below runs either way, even if
                    // stop throws.
                    if (playerToStop.isPlaying) {
                        playerToStop.stop()
                    }
                } catch (e: Exception) {
                    LogInstrumentation.w(TAG_CALL, "⚠️ [RingtoneModule] Error stopping player: ${e.message}")
                }
                
                try {
                    playerToStop.release()
                } catch (e: Exception) {
                    LogInstrumentation.w(TAG_CALL, "⚠️ [RingtoneModule] Error releasing player: ${e.message}")
                }
                
                // Cleared after release so the next play call starts from an empty state.
                callerPlayer = null
                LogInstrumentation.d(TAG_CALL, "✅ [RingtoneModule] Caller audio stopped")
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Error stopping caller audio: ${e.message}", e)
        }
    }
    
    /**
     * Play notification sound
     * Uses res/raw/astrologer_online_notification
     */
    @ReactMethod
    fun playNotificationSound() {
        // Unlike caller audio, this resource is referenced through R, so it has to exist at build
        // time. The player is created on the calling thread.
        try {
            // Stop if already playing
            stopNotificationSound()
            
            val context = reactApplicationContext
            notificationPlayer = MediaPlayer.create(context, R.raw.astrologer_online_notification)
            
            if (notificationPlayer == null) {
                LogInstrumentation.e("RingtoneModule", "Failed to create MediaPlayer for notification sound")
                return
            }
            
            // Set completion listener to release player when done
            notificationPlayer?.setOnCompletionListener { mp ->
                mp.release()
                notificationPlayer = null
            }
            
            notificationPlayer?.start()
            LogInstrumentation.d("RingtoneModule", "✅ Notification sound started playing")
        } catch (e: Exception) {
            LogInstrumentation.e("RingtoneModule", "❌ Error playing notification sound: ${e.message}", e)
        }
    }
    
    /**
     * Stop notification sound
     */
    @ReactMethod
    fun stopNotificationSound() {
        try {
            // Does nothing when no notification player is held; otherwise stops it if playing,
            // releases it and clears the field.
            notificationPlayer?.let { player ->
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
                notificationPlayer = null
            }
        } catch (e: Exception) {
            LogInstrumentation.e("RingtoneModule", "Error stopping notification sound: ${e.message}", e)
        }
    }
    
    /**
     * Play Android's default ringtone
     * CRITICAL: Runs on UI thread to ensure Ringtone works correctly
     */
    @ReactMethod
    @Synchronized
    fun playRingtone() {
        // Same cancel, stop, post sequence as playCallerAudio, so only one ringtone plays at a
        // time.
        try {
            // CRITICAL: Cancel any pending ringtone operations
            pendingRingtoneRunnable?.let {
                handler.removeCallbacks(it)
                pendingRingtoneRunnable = null
            }
            
            // Stop any previous ringtone first
            stopRingtone()
            
            // Create runnable for UI thread execution
            lateinit var runnable: Runnable
            runnable = Runnable {
                synchronized(this@RingtoneModule) {
                // Skip if a stop or a newer play has replaced this start in the meantime.
                if (pendingRingtoneRunnable !== runnable) return@Runnable
                try {
                    // Stop any previous ringtone
                    if (ringtone != null) {
                        LogInstrumentation.w(TAG_CALL, "⚠️ [RingtoneModule] Previous ringtone still exists, forcing stop")
                        try {
                            if (ringtone?.isPlaying == true) {
                                ringtone?.stop()
                            }
                        } catch (e: Exception) {
                            LogInstrumentation.w(TAG_CALL, "⚠️ [RingtoneModule] Error stopping previous ringtone: ${e.message}")
                        }
                        ringtone = null
                    }
                    
                    // Get default ringtone
                    val context = reactApplicationContext
                    // TYPE_RINGTONE resolves to the device's default ringtone setting.
                    val defaultRingtoneUri: Uri =
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    
                    // If this method throws, the catch block below will handle cleanup
                    ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri)
                    // getRingtone returns null when the URI cannot be played; in that case nothing
                    // starts.
                    if (ringtone != null) {
                        ringtone?.play()
                    }
                    LogInstrumentation.d(TAG_CALL, "✅ [RingtoneModule] Ringtone started")
                    pendingRingtoneRunnable = null
                } catch (e: Exception) {
                    LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Error playing ringtone: ${e.message}", e)
                    pendingRingtoneRunnable = null
                }
                }
            }
            
            pendingRingtoneRunnable = runnable
            // During the delay stopRingtone can cancel the start before any sound plays.
            handler.postDelayed(runnable, 50) // 50ms delay
        } catch (e: Exception) {
            LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Error in playRingtone: ${e.message}", e)
            pendingRingtoneRunnable = null
        }
    }
    
    /**
     * Stop ringtone
     */
    @ReactMethod
    @Synchronized
    fun stopRingtone() {
        // A Ringtone is only stopped here, with no release call; dropping the reference ends this
        // module's use of it.
        try {
            // CRITICAL: Cancel any pending ringtone operations
            pendingRingtoneRunnable?.let {
                handler.removeCallbacks(it)
                pendingRingtoneRunnable = null
            }
            
            // Stop immediately without posting to UI thread to avoid delays
            val rt = ringtone
            if (rt != null) {
                try {
                    if (rt.isPlaying) {
                        rt.stop()
                    }
                } catch (e: Exception) {
                    LogInstrumentation.w(TAG_CALL, "⚠️ [RingtoneModule] Error stopping ringtone: ${e.message}")
                }
                
                ringtone = null
                LogInstrumentation.d(TAG_CALL, "✅ [RingtoneModule] Ringtone stopped")
            }
        } catch (e: Exception) {
            LogInstrumentation.e(TAG_CALL, "❌ [RingtoneModule] Error stopping ringtone: ${e.message}", e)
        }
    }
}
