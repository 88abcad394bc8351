/*
 * Plays a video on a TextureView through a Media3 ExoPlayer. http and https sources stream as HLS
 * through a shared on-disk cache, and other URIs are read progressively. The constructor builds
 * the player, setVideoURI prepares the source, and onSurfaceTextureAvailable attaches the surface
 * and registers resume and pause callbacks with Plotline's activity callback. On ready the player
 * starts playing, reads the duration and, for long enough videos, polls the position to report
 * 10-percent milestones. onSurfaceTextureDestroyed undoes all of this and releases the static
 * cache once no instance still holds a player.
 */
package so.plotline.insights.FlowViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import so.plotline.insights.FlowViews.Stories.VideoWatchListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowCloseButton;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Plotline;

/**
    @noinspection WeakerAccess*/
    @android.annotation.SuppressLint("UnsafeOptInUsageError")
public class HlsVideoView extends TextureView implements TextureView.SurfaceTextureListener {

        public ExoPlayer player;
        public Uri videoUri;

        /**
         * Handed to the activity callback as weak references; resumeRunnable and pauseRunnable
         * keep strong references, so the registrations stay reachable while this view is.
         */
        public WeakReference<Runnable> resumeCallback;
        public WeakReference<Runnable> pauseCallback;
        private Runnable resumeRunnable;
        private Runnable pauseRunnable;
        private Surface videoSurface;
        /**
         * Counts instances holding a player: incremented per construction and decremented when a
         * surface is destroyed with a live player. The shared cache is released when the count
         * reaches zero or below.
         */
        private static int cacheUsers = 0;
        public Player.Listener playerListener;

        public VideoStatusListener statusListener;
        public Boolean useAspectRatio;
        /**
         * -1 means unknown; onMeasure uses the video dimensions only when they are positive.
         */
        public int videoHeight = -1;
        public int videoWidth = -1;
        public Boolean pipMode = false;

        public final FlowCloseButton videoSettings;
        public final StoryConfig bufferSettings;
        /**
         * A single SimpleCache shared by all instances. SimpleCache locks its directory, so a
         * second instance on the same folder would fail.
         */
        public static SimpleCache cache;
        public static DatabaseProvider databaseProvider;
        public static LeastRecentlyUsedCacheEvictor cacheEvictor;
        public int screenWidth;
        public int screenHeight;
        /**
         * Progress is split into ten 10-percent buckets, and the poll interval is a twentieth of
         * the duration.
         */
        public final int segmentCount = 10;
        /**
         * Buckets already reported. The set is never cleared, so each milestone fires at most once
         * per view, even across loops.
         */
        public HashSet<Integer> reportedPercents = new HashSet<>();
        /**
         * Static defaults shared by all instances. initPlayer overwrites them, so an instance
         * without settings inherits the values from the last configured instance.
         */
        public static int minBufferMs = 2000;
        public static int maxBufferMs = 60000;
        public static int bufferForPlaybackMs = 500;
        public static int bufferForRebufferMs = 1000;
        public int progressIntervalMs;
        public long durationMs;

        public Handler handler;
        public Runnable progressRunnable;
        public int reportedCount = 0;

        public HlsVideoView(Context context, AttributeSet attrs, Boolean useAspectRatio, Boolean pipMode, VideoWatchListener listener, FlowCloseButton videoSettings, StoryConfig bufferSettings) {
            super(context, attrs);
            this.useAspectRatio = useAspectRatio;
            screenHeight= DimensUtils.getScreenHeight();
            screenWidth= DimensUtils.getScreenWidth();
            setPadding(0, 0, 0, 0);
            setSurfaceTextureListener(this);
            this.pipMode = pipMode;
            this.storyListener = listener;
            this.videoSettings = videoSettings;
            this.bufferSettings = bufferSettings;
            // Registers this instance as a cache user; only onSurfaceTextureDestroyed undoes it.
            cacheUsers++;
            initPlayer();
        }

        private void setVolume(int level) {
            if (player != null) {
                // Maps a level of 0–100 to player volume 0.0–1.0, so mute is silent and unmute is
                // full volume.
                player.setVolume(level / 100f);
            }
        }

        public void unmute() {
            setVolume(100);
        }

        public void mute() {
            setVolume(0);
        }

        public void pausePlayback() {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        public void resumePlayback() {
            if (player != null && !player.isPlaying()) {
                // Without a surface texture the call is a no-op. Playback then begins on the next
                // call, from the ready state or an activity resume.
                if (getSurfaceTexture() != null) {
                    player.play();
                }
            }
        }

        public boolean isPlaying2() {
            return player != null && player.isPlaying();
        }

        public VideoWatchListener storyListener;

        public void setOnPlayerListener(Player.Listener listener) {
            // The previous listener is removed first, so at most one listener set through here is
            // attached at a time.
            if (playerListener != null && player != null) player.removeListener(playerListener);
            playerListener = listener;
            if (player != null) player.addListener(listener);
        }

        public ExoPlayer getExoPlayer() {
            return player;
        }

        public void setVideoStatusListener(VideoStatusListener listener) {
            statusListener = listener;
        }

        public final void reportProgress(int progress){
            // Only values 1–100 reach the listener; the tracker passes multiples of 10.
            if(progress > 0 && progress <= 100){
                if(storyListener != null)
                    storyListener.onProgress(String.valueOf(progress));
            }
        }

        // Progress tracking
        public final void startProgressTracking() {
            // Handler() binds to the calling thread's looper; tracking starts from player
            // callbacks, which run on the thread that built the player.
            handler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (player == null) return;

                        if (player.isPlaying()) {
                            long position = player.getCurrentPosition();
                            // Example: 14 s into a 30 s video, 14000·100/30000 = 46, which falls
                            // in the (40, 50] bucket, so 50 is reported. Only the current bucket
                            // is checked, so buckets skipped between polls are never reported.
                            int progressPercent = (int) ((position * 100L) / durationMs);

                            for (int i = 10; i <= 100; i += 10) {
                                if (progressPercent <= i && progressPercent > i - 10 && !reportedPercents.contains(i)) {
                                    reportProgress(i); // Track the progress percentage (e.g., 10, 20, etc.)
                                    reportedPercents.add(i);
                                }
                            }

                            // The loop reschedules only while playing. Once paused it ends, and
                            // onIsPlayingChanged restarts it when playback resumes.
                            handler.postDelayed(this, progressIntervalMs);
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            };
            handler.post(progressRunnable);
        }

        public final void stopProgressTracking(){
            if (handler != null && progressRunnable != null) {
                // Cancels only the pending post of the current runnable on the current handler.
                handler.removeCallbacks(progressRunnable);
            }
        }



        @SuppressLint("UnsafeOptInUsageError")
        public void setVideoURI(Uri uri) {
            // The URI is always stored, but a source is set only while the player exists, that is,
            // before the surface is destroyed.
            videoUri = uri;
            if (player != null) {
                MediaItem mediaItem = MediaItem.fromUri(uri);

                BaseMediaSource mediaSource;

                // Only http and https count as remote; file URIs and scheme-less paths take the
                // progressive route.
                if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                    // Remote files -> Use HlsMediaSource
                    DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                            .setUserAgent("exoplayer-app");

                    // FLAG_IGNORE_CACHE_ON_ERROR makes cache read errors fall back to the network
                    // instead of failing playback.
                    CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                            .setCache(getCache(getContext()))
                            .setUpstreamDataSourceFactory(httpDataSourceFactory)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);


                    // Chunkless preparation lets HLS prepare from the playlist alone, without
                    // first downloading media segments.
                    mediaSource = new HlsMediaSource.Factory(cacheDataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .createMediaSource(mediaItem);
                } else {
                    // Local assets/files -> Use ProgressiveMediaSource
                    DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(getContext(), "exoplayer-app");

                    mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory)
                            .createMediaSource(mediaItem);
                }

                player.setMediaSource(mediaSource);
                // prepare starts loading; the listener in initPlayer starts playback once
                // STATE_READY arrives.
                player.prepare();
            }
        }

        public static SimpleCache getCache(Context context) {
            // Built lazily on the first remote source and then reused. If creation fails, the
            // error is logged and null is returned.
            if (cache == null) {
                try {
                    File cacheDir = new File(context.getCacheDir(), "exoplayer");
                    // Least-recently-used entries are evicted once 100 MiB (104,857,600 bytes) is
                    // exceeded.
                    long maxCacheSize = 100 * 1024 * 1024; // 100MB cache
                    cacheEvictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
                    databaseProvider = new StandaloneDatabaseProvider(context);

                    cache = new SimpleCache(cacheDir, cacheEvictor, databaseProvider);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            return cache;
        }

        public final void initPlayer() {
            // 1. LoadControl (optional buffering logic)
            if(videoSettings != null){
                minBufferMs = (videoSettings.minBufferMs);
                maxBufferMs =  (videoSettings.maxBufferMs);
                bufferForPlaybackMs = (videoSettings.bufferForPlaybackMs);
                bufferForRebufferMs =  (videoSettings.bufferForRebufferMs);
            }

            if(bufferSettings != null){
                minBufferMs = (bufferSettings.minBufferMs);
                maxBufferMs = (bufferSettings.maxBufferMs);
                bufferForPlaybackMs = (bufferSettings.bufferForPlaybackMs);
                bufferForRebufferMs = (bufferSettings.bufferForRebufferMs);
            }

            // DefaultLoadControl.Builder rejects values where the playback or rebuffer thresholds
            // exceed minBufferMs, or minBufferMs exceeds maxBufferMs. Prioritising time lets
            // buffering continue to minBufferMs even after the byte target is reached.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();

            // 2. Build HLS Player
            player = new ExoPlayer.Builder(getContext())
                    .setLoadControl(loadControl)
                    .build();

            // 5. Add player state listener
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    switch (state) {
                        case Player.STATE_BUFFERING:
                            DebugHelper.log("[HLS] ExoPlayer Buffering");
                            if (statusListener != null) statusListener.onBuffering();
                            break;
                        case Player.STATE_READY:
                            DebugHelper.log("[HLS] ExoPlayer Ready");

                            // Starts playback whenever the player becomes ready, including after
                            // buffering; this is how a prepared source begins playing without an
                            // explicit play call.
                            if (!isPlaying2()) {
                                resumePlayback();
                            }

                            durationMs = player.getDuration();
                            // Example: a 30,000 ms video polls every 30000/(10·2) = 1500 ms, twice
                            // per 10-percent bucket.
                            progressIntervalMs = (int) (durationMs / (segmentCount * 2));

                            // Duration is compared in whole seconds, so a 10.9 s video counts as
                            // 10.
                            if(durationMs/1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()){
                                startProgressTracking();
                            }

                            if (statusListener != null) statusListener.onPlaybackReady();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // The same duration gate as at STATE_READY: short videos are not tracked.
                    if (isPlaying && durationMs / 1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()) {
                        // Stopping before starting leaves a single polling loop, even when
                        // tracking already began at STATE_READY.
                        stopProgressTracking();
                        startProgressTracking();
                    } else {
                        stopProgressTracking();
                    }
                }
            });
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With aspect ratio on, screenHeight is rewritten to the video height scaled to the
            // screen width. Example: a 1280x720 video on a 1080 px wide screen gives 720·1080/1280
            // = 607 px.
            if(useAspectRatio){
                if (videoWidth > 0) {
                    this.screenHeight = (this.videoHeight * this.screenWidth / this.videoWidth);
                }
            }
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Only a measure at full screen width uses the screen-based size; other widths fall
            // through to the branches below.
            if ((useAspectRatio && width == screenWidth) ) {
                setMeasuredDimension(screenWidth, screenHeight);
            }
            else if (videoWidth > 0 && videoHeight > 0 && width > 0) {
                // Keeps the video's ratio at the given width. Example: a 1280x720 video at 540 px
                // wide gives 720·540/1280 = 303 px.
                int height = videoHeight * width / videoWidth;
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Surface surfaceView = new Surface(surface);
            videoSurface = surfaceView;
            if (player != null) {
                player.setVideoSurface(surfaceView);
            }

            // The runnables are stored in fields because the activity callback holds them only
            // weakly.
            this.resumeRunnable = this::resumePlayback;
            this.resumeCallback = new WeakReference<Runnable>(resumeRunnable);
            Plotline.getInstance().getActivityCallback()
                    .addResumeCallback(resumeCallback);

            this.pauseRunnable = this::pausePlayback;
            this.pauseCallback = new WeakReference<Runnable>(pauseRunnable);
            Plotline.getInstance().getActivityCallback()
                    .addPauseCallback(pauseCallback);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Handle surface size changes if needed
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The cache is static and shared, so it is released only once no other instance still
            // holds a player. The next getCache call builds a new one.
            if (player != null) {
                // The player is nulled after release, so a second destroy does not decrement
                // cacheUsers again.
                player.release();
                player = null;
                cacheUsers--;
            }
            if (videoSurface != null) {
                videoSurface.release();
                videoSurface = null;
            }
            try {
                if (cache != null && cacheUsers <= 0) {
                    cache.release();
                    cache = null;
                }
            } catch (Exception e) {
               DebugHelper.logException(e);
            }

            if (resumeCallback != null && pauseCallback != null) {
                Plotline.getInstance().getActivityCallback().removeResumeCallback(resumeCallback);
                Plotline.getInstance().getActivityCallback().removePauseCallback(pauseCallback);
            }
            stopProgressTracking();
            // Returning true tells TextureView it may release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Handle surface updates if needed
        }

        /**
         * Implemented by the owner to toggle a loader; the player state listener calls it on
         * buffering and ready.
         */
        public interface VideoStatusListener {
            void onBuffering();
            void onPlaybackReady();
        }

        public void setHeightVideo(int videoHeight) {
            this.videoHeight = videoHeight;
            // Requests a new measure so onMeasure uses the new dimension; both setters must run
            // before the video-ratio branches apply.
            requestLayout();
        }

        public void setWidthVideo(int videoWidth) {
            this.videoWidth = videoWidth;
            requestLayout();
        }
    }
