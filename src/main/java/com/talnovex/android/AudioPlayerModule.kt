/*
 * Exposes one Android MediaPlayer to React Native JavaScript. It plays a local file path at an
 * adjustable speed and also manages audio focus and a media notification. play() builds a fresh
 * player, resume() reuses or rebuilds one and seeks, pause() and setSpeed() act on the live
 * player, and stop(), natural completion and invalidate() tear it down through releasePlayer().
 * Audio focus is requested on play and resume, kept across pause, and given up on stop,
 * completion, errors or a JS request. Notification buttons never touch the player: they only emit
 * events, so JavaScript has to answer them by calling pause, resume or stop.
 */
package com.talnovex.android

import android.media.MediaPlayer
import android.media.PlaybackParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Holds at most one player at a time, and all mutable state lives in the fields below. That state
 * is changed both by bridge calls and by the player's completion callback.
 */
@Instrumented
class AudioPlayerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Null when nothing is loaded. Set by play() and resume(), and cleared only by
     * releasePlayer().
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Last requested speed. releasePlayer() resets it to 1.0, and resume() lets a non-default
     * value here override its own argument.
     */
    private var currentSpeed: Float = 1.0f
    private var currentFilePath: String? = null
    /**
     * Null if its construction in init failed, which turns every later focus call into a no-op.
     */
    private var audioManagerHelper: AudioManagerHelper? = null
    /**
     * Null if its construction in init failed, which turns every later notification call into a
     * no-op while methods still resolve.
     */
    private var mediaNotificationManager: MediaNotificationManager? = null

    /**
     * Runs once when the module is built. Each helper is set up in its own try, so one failing
     * does not stop the other.
     */
    init {
        initializeAudioManager()
        initializeMediaNotification()
    }

    private fun initializeAudioManager() {
        try {
            audioManagerHelper = AudioManagerHelper(reactContext)
            audioManagerHelper?.registerPhoneStateListener() // ✅ enable call state listener
            LogInstrumentation.d("AudioPlayer", "AudioManagerHelper initialized with phone state listener")
        } catch (e: Exception) {
            LogInstrumentation.e("AudioPlayer", "Error initializing AudioManagerHelper: ${e.message}", e)
        }
    }

    private fun initializeMediaNotification() {
        try {
            mediaNotificationManager = MediaNotificationManager(reactContext)

            // Set up manager callbacks
            mediaNotificationManager?.onPlayCallback = { handleNotificationPlay() }
            mediaNotificationManager?.onPauseCallback = { handleNotificationPause() }
            mediaNotificationManager?.onStopCallback = { handleNotificationStop() }

            // Set up receiver callbacks for media button receiver
            MediaNotificationReceiver.onPlayCallback = { handleNotificationPlay() }
            MediaNotificationReceiver.onPauseCallback = { handleNotificationPause() }
            MediaNotificationReceiver.onStopCallback = { handleNotificationStop() }

            LogInstrumentation.d("AudioPlayer", "MediaNotificationManager initialized")
        } catch (e: Exception) {
            LogInstrumentation.e("AudioPlayer", "Error initializing MediaNotificationManager: ${e.message}", e)
        }
    }

    // ✅ Notification action handlers
    private fun handleNotificationPause() {
        // Each handler only forwards the button as an event with no payload. Player state changes
        // only if JS calls back into this module.
        LogInstrumentation.d("AudioPlayer", "Notification: Pause requested")
        sendEvent("onNotificationPause", null)
    }

    private fun handleNotificationPlay() {
        LogInstrumentation.d("AudioPlayer", "Notification: Play requested")
        sendEvent("onNotificationPlay", null)
    }

    private fun handleNotificationStop() {
        LogInstrumentation.d("AudioPlayer", "Notification: Stop requested")
        sendEvent("onNotificationStop", null)
    }

    override fun getName(): String = "AudioPlayer"

    /**
     * Stops if playing, then resets and releases. The finally clears player, path and speed even
     * when one of those calls throws, so a released player is never kept. With no player, only the
     * fields are reset.
     */
    private fun releasePlayer() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                reset()
                release()
            }
        } catch (e: Exception) {
            LogInstrumentation.e("AudioPlayer", "Error releasing player: ${e.message}", e)
        } finally {
            mediaPlayer = null
            currentFilePath = null
            currentSpeed = 1.0f
        }
    }

    @ReactMethod
    fun play(filePath: String, playbackSpeed: Float = 1.0f, promise: Promise) {
        try {
            releasePlayer()
            Thread.sleep(50)

            // A missing helper counts as not granted, and playback proceeds either way.
            val focusGranted = audioManagerHelper?.requestAudioFocus() ?: false
            if (!focusGranted) {
                LogInstrumentation.w("AudioPlayer", "⚠️ Audio focus not granted, but continuing anyway")
            } else {
                LogInstrumentation.d("AudioPlayer", "✅ Audio focus granted - external media should pause now")
            }

            currentFilePath = filePath
            currentSpeed = playbackSpeed

            // The player is stored in mediaPlayer before setDataSource, so if setDataSource or
            // prepare throws, the catch's releasePlayer() frees it.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(filePath)
                // prepare() is synchronous, so duration and speed can be read and set as soon as
                // it returns.
                prepare()

                val duration = this.duration
                val params = PlaybackParams().apply { speed = playbackSpeed }
                playbackParams = params

                // On natural end this gives up focus, hides the notification, tells JS, then
                // releases. Afterwards mediaPlayer is null, so pause() reports NotPlaying and
                // resume() must rebuild from a file path.
                setOnCompletionListener {
                    LogInstrumentation.d("AudioPlayer", "🎵 Playback completed - abandoning audio focus and hiding notification")
                    audioManagerHelper?.abandonAudioFocus()
                    mediaNotificationManager?.hideNotification()
                    sendEvent("onPlaybackComplete", null)
                    releasePlayer()
                }
                start()
            }

            // Update notification state to playing
            mediaNotificationManager?.updatePlaybackState(true, 0L)

            val response = Arguments.createMap().apply {
                putString("status", "Playing")
                // Duration is in milliseconds from the prepared player, e.g. 90000.0 for a
                // 90-second clip. It is 0.0 only when mediaPlayer is null at that moment.
                putDouble("duration", mediaPlayer?.duration?.toDouble() ?: 0.0)
            }
            promise.resolve(response)

        } catch (e: Exception) {
            // Any setup failure drops focus and the half-built player, so a failed play leaves the
            // module idle with speed back at 1.0.
            LogInstrumentation.e("AudioPlayer", "Play error: ${e.message}", e)
            audioManagerHelper?.abandonAudioFocus()
            releasePlayer()
            promise.reject("PLAY_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun pause(promise: Promise) {
        try {
            // There are three outcomes. A playing player is paused and reports its millisecond
            // position. A player that is already paused or stopped reports NotPlaying with
            // position 0, not its real position. With no player, the reply is the same NotPlaying.
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    // Audio focus is kept after pausing. Only stop, completion, errors or
                    // abandonAudioFocus() release it.
                    player.pause()
                    val currentPosition = player.currentPosition

                    // Update notification state to paused
                    mediaNotificationManager?.updatePlaybackState(false, currentPosition.toLong())

                    val response = Arguments.createMap().apply {
                        putString("status", "Paused")
                        putInt("position", currentPosition)
                    }
                    promise.resolve(response)
                    LogInstrumentation.d("AudioPlayer", "Paused at position: $currentPosition (keeping audio focus)")
                } else {
                    val response = Arguments.createMap().apply {
                        putString("status", "NotPlaying")
                        putInt("position", 0)
                    }
                    promise.resolve(response)
                }
            } ?: run {
                val response = Arguments.createMap().apply {
                    putString("status", "NotPlaying")
                    putInt("position", 0)
                }
                promise.resolve(response)
            }
        } catch (e: Exception) {
            promise.reject("PAUSE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun resume(filePath: String, currentPosition: Int, playbackSpeed: Float, promise: Promise) {
        // Tracks a player built during this call so the catch can free it if it was never stored
        // as mediaPlayer.
        var created: MediaPlayer? = null
        try {
            var player = mediaPlayer

            val focusGranted = audioManagerHelper?.requestAudioFocus() ?: false
            if (!focusGranted) {
                LogInstrumentation.w("AudioPlayer", "⚠️ Audio focus not granted for resume, but continuing")
            } else {
                LogInstrumentation.d("AudioPlayer", "✅ Audio focus granted for resume")
            }

            // A stored non-default speed that differs from the requested one wins
            val speedToUse = if (currentSpeed != 1.0f && currentSpeed != playbackSpeed) currentSpeed else playbackSpeed

            // With the speed chosen above, stored 1.5 and requested 1.0 gives 1.5, stored 1.0 and
            // requested 2.0 gives 2.0, and stored 1.5 and requested 1.5 gives 1.5. A new player is
            // built only when none exists and a path is given. An existing player keeps its own
            // source and filePath is ignored.
            if (player == null && filePath.isNotEmpty()) {
                LogInstrumentation.d("AudioPlayer", "No active player, recreating...")
                player = MediaPlayer().also { created = it }.apply {
                    setDataSource(filePath)
                    prepare()
                    val params = PlaybackParams().apply { speed = speedToUse }
                    playbackParams = params
                    setOnCompletionListener {
                        LogInstrumentation.d("AudioPlayer", "🎵 Playback completed (after resume) - abandoning audio focus and hiding notification")
                        audioManagerHelper?.abandonAudioFocus()
                        mediaNotificationManager?.hideNotification()
                        sendEvent("onPlaybackComplete", null)
                        releasePlayer()
                    }
                }
                // Stored only after prepare succeeded, which is why the catch frees created when
                // it differs from mediaPlayer.
                mediaPlayer = player
                currentFilePath = filePath
                currentSpeed = speedToUse
            } else {
                // For an existing player only its speed changes, and currentSpeed is left as it
                // was.
                player?.let {
                    val params = it.playbackParams
                    params.speed = speedToUse
                    it.playbackParams = params
                }
            }

            // seekTo takes milliseconds, and the caller's position is used rather than the
            // player's own, so JS decides where playback continues.
            player?.let { mp ->
                mp.seekTo(currentPosition)
                mp.start()

                // Update notification state to playing
                mediaNotificationManager?.updatePlaybackState(true, currentPosition.toLong())

                val response = Arguments.createMap().apply {
                    putString("status", "Playing")
                    putInt("position", currentPosition)
                }
                promise.resolve(response)
                LogInstrumentation.d("AudioPlayer", "Resumed from position: $currentPosition at speed: $speedToUse")
            } ?: run {
                // Reached only when no player existed and filePath was empty. The focus requested
                // above is given back before rejecting.
                audioManagerHelper?.abandonAudioFocus()
                promise.reject("RESUME_ERROR", "Unable to create or find media player")
            }

        } catch (e: Exception) {
            LogInstrumentation.e("AudioPlayer", "Resume error: ${e.message}", e)
            // A player that failed before being stored is released here. Once stored, it stays as
            // mediaPlayer.
            created?.let { if (it !== mediaPlayer) it.release() }
            audioManagerHelper?.abandonAudioFocus()
            promise.reject("RESUME_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setSpeed(speed: Float, promise: Promise) {
        try {
            // The speed is stored in every branch, including failure, so a later resume() may pick
            // it up. play() always replaces it with its own argument.
            mediaPlayer?.let { player ->
                currentSpeed = speed
                // Reads, edits and writes back the player's params so the other PlaybackParams
                // fields keep their values.
                val params = player.playbackParams
                params.speed = speed
                player.playbackParams = params
                LogInstrumentation.d("AudioPlayer", "Speed changed to: $speed (state: ${if (player.isPlaying) "playing" else "paused"})")
                promise.resolve("Speed changed to ${speed}x")
            } ?: run {
                currentSpeed = speed
                LogInstrumentation.d("AudioPlayer", "Speed $speed stored (no active player)")
                promise.resolve("Speed ${speed}x will be applied on next playback")
            }
        } catch (e: Exception) {
            LogInstrumentation.e("AudioPlayer", "Set speed error: ${e.message}", e)
            currentSpeed = speed
            promise.reject("SET_SPEED_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            // The order is: stop playback, drop focus, hide the notification, release. The catch
            // still drops focus and releases, so a failed stop leaves no player behind.
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    player.stop()
                }
            }

            LogInstrumentation.d("AudioPlayer", "🎵 Stopping playback - abandoning audio focus")
            audioManagerHelper?.abandonAudioFocus()

            // Hide notification when stopped
            mediaNotificationManager?.hideNotification()

            releasePlayer()

            LogInstrumentation.d("AudioPlayer", "Stopped and released")
            promise.resolve("Stopped")
        } catch (e: Exception) {
            LogInstrumentation.e("AudioPlayer", "Stop error: ${e.message}", e)
            audioManagerHelper?.abandonAudioFocus()
            releasePlayer()
            promise.reject("STOP_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getCurrentPosition(promise: Promise) {
        try {
            // Millisecond position of the live player, or 0 when there is none, the same as a
            // player at its start.
            mediaPlayer?.let { player ->
                promise.resolve(player.currentPosition)
            } ?: promise.resolve(0)
        } catch (e: Exception) {
            promise.reject("GET_POSITION_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun abandonAudioFocus(promise: Promise) {
        try {
            LogInstrumentation.d("AudioPlayer", "🎵 JS requested to abandon audio focus")
            // Gives up focus without touching mediaPlayer, so a paused player stays loaded and
            // resumable.
            audioManagerHelper?.abandonAudioFocus()
            promise.resolve("Audio focus abandoned")
        } catch (e: Exception) {
            promise.reject("ABANDON_FOCUS_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun updateNotificationMetadata(title: String, artist: String, album: String?, promise: Promise) {
        try {
            // A no-op when the notification manager failed to build, yet the promise still
            // resolves.
            mediaNotificationManager?.updateMetadata(title, artist, album)
            promise.resolve("Metadata updated")
            LogInstrumentation.d("AudioPlayer", "Notification metadata updated: $title by $artist")
        } catch (e: Exception) {
            LogInstrumentation.e("AudioPlayer", "Error updating notification metadata: ${e.message}", e)
            promise.reject("METADATA_ERROR", e.message, e)
        }
    }

    // Test methods
    @ReactMethod
    fun testSendPauseEvent(promise: Promise) {
        try {
            LogInstrumentation.d("AudioPlayer", "🧪 TEST: Manually sending pauseAudioMessage")
            // Emits pauseAudioMessage with no payload so JS listeners for that name can be
            // triggered by hand. No player state changes.
            sendEvent("pauseAudioMessage", null)
            promise.resolve("pauseAudioMessage sent")
        } catch (e: Exception) {
            promise.reject("TEST_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun testSendPlayEvent(promise: Promise) {
        try {
            LogInstrumentation.d("AudioPlayer", "🧪 TEST: Manually sending playAudioMessage")
            // Same as above for playAudioMessage.
            sendEvent("playAudioMessage", null)
            promise.resolve("playAudioMessage sent")
        } catch (e: Exception) {
            promise.reject("TEST_ERROR", e.message, e)
        }
    }

    /**
     * Sends a named event to JS through the device event emitter. A null map arrives as an event
     * with no data.
     */
    private fun sendEvent(eventName: String, params: WritableMap?) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Called when the React instance tears down. The player is released before the two helpers are
     * cleaned up, and one catch covers both cleanups, so a notification cleanup failure skips the
     * audio manager cleanup.
     */
    override fun invalidate() {
        super.invalidate()

        try {
            releasePlayer()

            // Clean up notification manager first
            mediaNotificationManager?.cleanup()

            // Then clean up audio manager
            audioManagerHelper?.cleanup()

            LogInstrumentation.d("AudioPlayer", "Module cleanup completed")
        } catch (e: Exception) {
            LogInstrumentation.e("AudioPlayer", "Error during module cleanup: ${e.message}", e)
        }
    }
}
