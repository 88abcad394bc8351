/*
 * Keeps one media-style notification and a media session in step with an audio player. Callers
 * push track details through updateMetadata and play state through updatePlaybackState. Both write
 * shared fields that buildNotification reads each time it redraws the notification under one fixed
 * ID. Artwork is fetched off the main thread and, if the track hasn't changed in the meantime,
 * pushed into the session and the notification. Session transport commands reach the host through
 * the callback properties, while the notification buttons send package-scoped broadcasts carrying
 * the ACTION_ constants.
 */
package com.talnovex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Instrumented
class MediaNotificationManager(private val context: ReactApplicationContext) {

    companion object {
        /**
         * Fixed ID, so every notify() replaces the same notification and hideNotification's
         * cancel() removes it.
         */
        private const val NOTIFICATION_ID = 8888
        /**
         * Must match the channel made in createNotificationChannel; on API 26+ a notification
         * posted to a channel that was never created is not shown.
         */
        private const val CHANNEL_ID = "audio_playback_channel"
        private const val CHANNEL_NAME = "Audio Playback"
        private const val MEDIA_SESSION_TAG = "AstroAudioSession"

        /**
         * Public because MediaNotificationReceiver compares incoming broadcast actions against
         * these same constants.
         */
        const val ACTION_PLAY = "com.talnovex.android.ACTION_PLAY"
        const val ACTION_PAUSE = "com.talnovex.android.ACTION_PAUSE"
        const val ACTION_STOP = "com.talnovex.android.ACTION_STOP"
    }

    /**
     * Stays null until the block posted in initializeMediaSession runs on the main thread, and
     * again after cleanup(). Every use is a safe call, so calls made in those windows skip the
     * session.
     */
    private var mediaSession: MediaSessionCompat? = null
    private var notificationManager: NotificationManager? = null
    private var currentTitle: String = "Audio Message"
    private var currentArtist: String = "Voice Note"
    /**
     * Holds the URL from the latest updateMetadata call; loadArtwork compares against it to drop a
     * download that finished after the track changed.
     */
    private var currentArtworkUrl: String? = null
    private var currentArtworkBitmap: Bitmap? = null
    /**
     * buildNotification reads this to choose the Pause or Play button and whether the notification
     * is ongoing; loadArtwork reads it to decide whether to redraw.
     */
    private var isPlaying: Boolean = false

    // Callbacks for play/pause/stop
    var onPlayCallback: (() -> Unit)? = null
    /**
     * The session callback reads these when it fires, so they can be assigned after construction.
     */
    var onPauseCallback: (() -> Unit)? = null
    var onStopCallback: (() -> Unit)? = null

    /**
     * Order matters: initializeMediaSession sets notificationManager synchronously and
     * createNotificationChannel needs it. In the other order the channel call would hit a null
     * manager and be skipped.
     */
    init {
        initializeMediaSession()
        createNotificationChannel()
    }

    private fun initializeMediaSession() {
        try {
            // Initialize MediaSession on main thread
            Handler(Looper.getMainLooper()).post {
                initializeMediaSessionOnMainThread()
            }
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        } catch (e: Exception) {
            LogInstrumentation.e("MediaNotification", "\u274c Error initializing media session: ${e.message}", e)


        }
    }

    private fun initializeMediaSessionOnMainThread() {
        try {
            mediaSession = MediaSessionCompat(context, MEDIA_SESSION_TAG).apply {
                // Set up callbacks for notification button actions
                setCallback(object : MediaSessionCompat.Callback() {
                    override fun onPlay() {
                        LogInstrumentation.d("MediaNotification", "MediaSession: onPlay()")
                        onPlayCallback?.invoke()
                    }

                    override fun onPause() {
                        LogInstrumentation.d("MediaNotification", "MediaSession: onPause()")
                        onPauseCallback?.invoke()
                    }

                    override fun onStop() {
                        LogInstrumentation.d("MediaNotification", "MediaSession: onStop()")
                        onStopCallback?.invoke()
                    }
                })
                

                // Routes media buttons and transport controls into the callback set above.
                setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
                // Starts STOPPED at position 0 with play, pause and stop advertised.
                setPlaybackState(PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP)
                    .build())
                // Only an active session receives media button events.
                isActive = true
                
            }
            LogInstrumentation.d("MediaNotification", "\u2705 MediaSession initialized successfully on main thread")
        } catch (e: Exception) {
            LogInstrumentation.e("MediaNotification", "\u274c Error initializing media session on main thread: ${e.message}", e)
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; older versions rely on the priority set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound.
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows audio playback controls in notification"
                setShowBadge(false)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Only stores the details and updates the session. The notification text changes on the next
     * showNotification, for example through updatePlaybackState.
     */
    fun updateMetadata(title: String, artist: String, artworkUrl: String? = null) {
        LogInstrumentation.d("MediaNotification", "updateMetadata called: title=$title, artist=$artist, artworkUrl=$artworkUrl")

        currentTitle = title
        currentArtist = artist
        // Set before loadArtwork starts, so the download's staleness check compares against this
        // track.
        currentArtworkUrl = artworkUrl


        // This pushes the bitmap held at this point. A successful loadArtwork() pushes the new
        // artwork afterwards, and a track without artwork pushes none.
        updateMediaSessionMetadata()

        // Load artwork if URL provided
        if (!artworkUrl.isNullOrEmpty() && artworkUrl.startsWith("http")) {
            // Returns immediately, and the previous bitmap stays in place until the download
            // completes.
            loadArtwork(artworkUrl)
        } else {
            currentArtworkBitmap = null
            updateMediaSessionMetadata()
            LogInstrumentation.d("MediaNotification", "No valid artwork URL, using default")
        }
    }

    /**
     * position is in milliseconds, as PlaybackStateCompat expects, and the speed stays 1.0.
     */
    fun updatePlaybackState(playing: Boolean, position: Long = 0) {
        LogInstrumentation.d("MediaNotification", "updatePlaybackState: playing=$playing, position=$position")
        
        isPlaying = playing

        // Update media session playback state
        val state = if (playing) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            // false maps to PAUSED, not STOPPED; among the public calls only hideNotification sets
            // STOPPED.
            PlaybackStateCompat.STATE_PAUSED
        }

        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP)
                .build()
        )

        // Posts the notification on every call, so a call after hideNotification brings it back.
        showNotification()
    }

    /**
     * Reads all three fields at call time, so it must run after they change; a null bitmap is
     * passed through as is.
     */
    private fun updateMediaSessionMetadata() {
        mediaSession?.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArtworkBitmap)
                .build()
        )
    }

    /**
     * Rebuilds the whole notification from the current fields and posts it under NOTIFICATION_ID,
     * replacing any earlier one.
     */
    fun showNotification() {
        try {
            LogInstrumentation.d("MediaNotification", "showNotification called - isPlaying: $isPlaying")

            val notification = buildNotification()
            notificationManager?.notify(NOTIFICATION_ID, notification)

            LogInstrumentation.d("MediaNotification", "\u2705 Notification shown successfully - Playing: $isPlaying, Title: $currentTitle, Artist: $currentArtist")
        } catch (e: Exception) {
            LogInstrumentation.e("MediaNotification", "\u274c Error showing notification: ${e.message}", e)
            e.printStackTrace()
        }
    }

    /**
     * Leaves the session active with only ACTION_PLAY advertised. Title, artist and artwork are
     * kept, so a later updatePlaybackState shows the same track again.
     */
    fun hideNotification() {
        try {
            notificationManager?.cancel(NOTIFICATION_ID)
            isPlaying = false

            // Also update media session state
            mediaSession?.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .build()
            )

            LogInstrumentation.d("MediaNotification", "Notification hidden")
        } catch (e: Exception) {
            LogInstrumentation.e("MediaNotification", "Error hiding notification: ${e.message}", e)
        }
    }

    /**
     * Reads currentTitle, currentArtist, isPlaying and currentArtworkBitmap, so callers must
     * update those before calling it.
     */
    private fun buildNotification(): Notification {
        val appContext = context.applicationContext

        // Content intent - opens app
        val contentIntent = PendingIntent.getActivity(
            appContext,
            0,
            appContext.packageManager.getLaunchIntentForPackage(appContext.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Play/Pause action
        val playPauseAction = if (isPlaying) {
            // Added first, so it is action index 0, the one setShowActionsInCompactView(0) keeps
            // in the collapsed view; Stop appears only when expanded.
            NotificationCompat.Action(
                android.R.drawable.ic_media_pause,
                "Pause",
                createPendingIntent(ACTION_PAUSE)
            )
        } else {
            NotificationCompat.Action(
                android.R.drawable.ic_media_play,
                "Play",
                createPendingIntent(ACTION_PLAY)
            )
        }


        // Stop action
        val stopAction = NotificationCompat.Action(
            android.R.drawable.ic_delete,
            "Stop",
            createPendingIntent(ACTION_STOP)
        )

        // Build notification with media style
        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setContentIntent(contentIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(isPlaying) // Only ongoing when playing
            .setShowWhen(false) // Don't show time
            .addAction(playPauseAction)
           
            .addAction(stopAction)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0) // Show play/pause in compact view
                    .setShowCancelButton(true) // Show close button
            )

        // Add artwork if available
        currentArtworkBitmap?.let {
            // Present only after a download succeeded for a URL that was still current.
            builder.setLargeIcon(it)
        }

        return builder.build()
    }

    /**
     * Gives each action string its own request code through hashCode(). setPackage keeps the
     * broadcast inside this app, so only receivers in this package, such as
     * MediaNotificationReceiver, get it.
     */
    private fun createPendingIntent(action: String): PendingIntent {
        val intent = Intent(action).apply {
            setPackage(context.packageName)
        }
        return PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Fire-and-forget coroutine on the IO dispatcher; results for a URL that is no longer current
     * are dropped both on success and on failure.
     */
    private fun loadArtwork(url: String) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val bitmap = downloadBitmap(url)
                // Example: track A's download ends after updateMetadata switched to track B. url
                // holds A's address and currentArtworkUrl holds B's, so A's image is discarded.
                if (url != currentArtworkUrl) return@launch
                // A null here, from a failed download or decode, clears the artwork.
                currentArtworkBitmap = bitmap

                // Update media session and notification on main thread
                withContext(Dispatchers.Main) {
                    updateMediaSessionMetadata()
                    // While paused, the new artwork waits in the field until the next
                    // showNotification.
                    if (isPlaying) {
                        showNotification()
                    }
                }
            } catch (e: Exception) {
                LogInstrumentation.e("MediaNotification", "Error loading artwork: ${e.message}")
                if (url == currentArtworkUrl) currentArtworkBitmap = null
            }
        }
    }

    /**
     * Returns null instead of throwing, both for network errors and for data BitmapFactory cannot
     * decode.
     */
    private fun downloadBitmap(url: String): Bitmap? {
        return try {
            val connection = URLConnectionInstrumentation.openConnection(URL(url).openConnection()) as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                connection.getInputStream().use { input ->
                    BitmapFactoryInstrumentation.decodeStream(input)
                }
            } finally {
                // Runs after use has closed the stream, whether decoding succeeded or threw.
                connection.disconnect()
            }
        } catch (e: Exception) {
            LogInstrumentation.e("MediaNotification", "Error downloading bitmap: ${e.message}")
            null
        }
    }

    /**
     * hideNotification runs first because it still sets state on the session, which is released
     * right after. Afterward mediaSession is null, so later session calls are skipped.
     */
    fun cleanup() {
        try {
            hideNotification()
            mediaSession?.apply {
                isActive = false
                release()
            }
            mediaSession = null
            currentArtworkBitmap = null

            LogInstrumentation.d("MediaNotification", "MediaNotificationManager cleaned up")
        } catch (e: Exception) {
            LogInstrumentation.e("MediaNotification", "Error during cleanup: ${e.message}", e)
        }
    }
}
