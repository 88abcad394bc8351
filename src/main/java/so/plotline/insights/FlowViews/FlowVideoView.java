/*
 * Wraps an HlsVideoView with play, pause, mute and unmute icons, an optional loader animation and
 * an optional overlay such as a close button, all driven by config.videoSettings. The constructor
 * stores its inputs and calls setUpViews, which builds the icons, points the player at a remote or
 * local URL and adds children in drawing order. Player callbacks then drive the UI: buffering and
 * ready events toggle the loader, and the first rendered frame applies overlay, loop and mute
 * settings. For PIPVIDEO steps, setState shows or hides the overlay and moves the volume icons by
 * topOffset.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import so.plotline.insights.FlowViews.Stories.VideoWatchListener;
import so.plotline.insights.Helpers.AnimationLoader;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.FlowCloseButton;
import so.plotline.insights.Models.FlowStep;

public class FlowVideoView extends FrameLayout {

    public HlsVideoView videoView;
    public ImageView playButton;
    public ImageView pauseButton;
    public ImageView muteButton;
    public ImageView unmuteButton;
    public CarouselData config;
    /**
     * The close button passed in; it is attached on top of the video only when showOverlay is set.
     */
    public View overlayView;
    public Context context;
    /**
     * Vertical space in pixels reserved above the video. setUpViews sets it from the video's
     * aspect ratio, setState may raise it to the overlay's height, and applyPipLayout adds it to
     * the volume icon margin.
     */
    public int topOffset = 0;
    /**
     * Last value passed to setState.
     */
    public Boolean visible = false;
    public FlowVideoView(@NonNull Context context, CarouselData config, View closeButton, FlowStep flowStep, VideoWatchListener storyListener, FlowActionListener listener) {
        super(context);
        this.context = context;
        this.config = config;
        // These fields must be assigned before setUpViews, which reads overlayView, flowStep and
        // storyListener.
        this.overlayView = closeButton;
        this.flowStep = flowStep;
        this.storyListener = storyListener;
        this.tracker = listener;
        setUpViews();
    }

    public VideoWatchListener storyListener;
    public LottieAnimationView loaderAnimation;
    public FlowStep flowStep;
    public FlowActionListener tracker;

    public void setState(boolean visibile) {
        this.visible = visibile;
        // Only PIPVIDEO steps with an overlay react here; for any other step type the call just
        // records the visibility.
        if (overlayView != null && flowStep.type.equals("PIPVIDEO")) {
            if (visibile) {
                //show Close Button
                overlayView.setVisibility(View.VISIBLE);
                //check the height of close Button -> it's height at that point of time will be provided as topOffset
                if (overlayView.getHeight() != DimensUtils.getScreenHeight()) {
                    // An overlay exactly as tall as the screen is not counted; otherwise topOffset
                    // keeps the larger of its current value and the overlay height, so it never
                    // shrinks here.
                    topOffset = Math.max(topOffset, overlayView.getHeight());
                }
                if (muteButton != null && unmuteButton != null) {
                    // Posted to the icon's message queue, so the new margins are applied after the
                    // visibility change above has been processed.
                    muteButton.post(() -> {
                        //recalculate the positioning of the button according to top Offset.
                        applyPipLayout();
                    });
                }
            } else {
                //hide close Button
                overlayView.setVisibility(View.INVISIBLE);
                if (muteButton != null && unmuteButton != null) {
                    muteButton.post(() -> {
                        //recalculate the positioning of the button without top Offset.
                        applyDefaultLayout();
                    });
                }
            }
            //forces a re-calculation of position of the elements.
            invalidate();
            requestLayout();
        }
    }

    public void setUpViews() {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        params.gravity = Gravity.CENTER;
        // Play and pause icons are 40 dp, converted to pixels.
        int sizeinDp = (int) (DimensUtils.dpToPx(40.0F));

        // set top offset for videoPlayer if defined explicitly, if not top offset = 0
        if (config.videoSettings.videoHeight != 0) {
            // Centres a video that spans the screen width: the gap above is half of the screen
            // height minus the scaled video height. Example: on a 1080x2340 screen, a 1080x1920
            // video gives (2340 − 1080·1920/1080)/2 = 210 px. Integer division rounds down, and
            // videoWidth must be nonzero whenever videoHeight is set.
            topOffset = (DimensUtils.getScreenHeight() -
                    DimensUtils.getScreenWidth() * config.videoSettings.videoHeight / config.videoSettings.videoWidth) / 2;
        }

        // ----------------------------------------------------------------
        // 1. Add the play icon
        // ----------------------------------------------------------------
        playButton = DimensUtils.createIconView(context, config.videoSettings.playIcon, sizeinDp, Gravity.CENTER, 0, 0, 0, 0);
        // createIconView can return null, so every icon is null-checked before it is wired up or
        // added.
        if (playButton != null) {
            playButton.setOnClickListener(v -> onVideoTap(v));
        }
        // ----------------------------------------------------------------
        // 2. Add the pause icon
        // ----------------------------------------------------------------
        pauseButton = DimensUtils.createIconView(context, config.videoSettings.pauseIcon, sizeinDp, Gravity.CENTER, 0, 0, 0, 0);
        if (pauseButton != null) {
            // The pause icon starts hidden; togglePlayButton shows it briefly while the video
            // plays.
            pauseButton.setVisibility(GONE);
            pauseButton.setOnClickListener(v -> onPauseClick(v));
        }

        // ----------------------------------------------------------------
        // 3. Add the mute button
        // ----------------------------------------------------------------
        List<String> stepsForVolumeButton = Arrays.asList("BOTTOMSHEET", "MODAL", "PIPVIDEO", "FULLPAGECONTENT");
        // The volume icon size defaults from the play icon size; for the listed step types the
        // configured volumeIconSize replaces it.
        int size = (int) DimensUtils.dpToPx(sizeinDp);
        // Volume icons are only ever attached for these step types, so the default size applies
        // only to icons that are never added.
        if (stepsForVolumeButton.contains(flowStep.type)) {
            size = (int) DimensUtils.dpToPx(config.videoSettings.volumeIconSize);
        }

        muteButton = DimensUtils.createIconView(
                context,
                config.videoSettings.muteIcon,
                size,
                Gravity.BOTTOM | Gravity.RIGHT, 0,
                (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin),
                (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin),
                0);
        if (muteButton != null) {
            // Both volume icons start invisible; the first rendered frame shows exactly one of
            // them, according to the muted setting.
            muteButton.setVisibility(INVISIBLE);
            muteButton.setOnClickListener(v -> onMuteClick(v));
        }

        unmuteButton = DimensUtils.createIconView(context, config.videoSettings.unmuteIcon, size, Gravity.BOTTOM | Gravity.RIGHT, 0,
                (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin),
                (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin),
                0);
        if (unmuteButton != null) {
            unmuteButton.setVisibility(INVISIBLE);
            unmuteButton.setOnClickListener(v -> onUnmuteClick(v));
        }

        // ----------------------------------------------------------------
        // 5. Add the video player
        // ----------------------------------------------------------------

        videoView = new HlsVideoView(context, null, (config.width == -1 && config.height == -1), flowStep.type.equals("PIPVIDEO"), storyListener, config.videoSettings, null);
        videoView.setHeightVideo(config.videoSettings.videoHeight);
        videoView.setWidthVideo(config.videoSettings.videoWidth);
        videoView.setLayoutParams(params);
        String url = FlowCloseButton.getVideoUrl(config);
        // Remote URLs are streamed directly. Anything else is resolved to a local file path; if
        // that lookup returns null, no source is set and the view shows nothing.
        if (FlowCloseButton.isRemoteUrl(url)) {
            videoView.setVideoURI(Uri.parse(url));
        } else {
            String localURL = DimensUtils.getLocalPath(context, url);
            if (localURL != null) {
                videoView.setVideoURI(Uri.fromFile(new File(localURL)));
            }
        }
        videoView.setClipToOutline(true);

        // The play icon is visible at start only without autoplay; onRenderedFirstFrame hides it
        // once a frame appears.
        if (config.videoSettings.autoplay) {
            // resumePlayback does nothing until the texture surface exists, so the ready-state
            // handler in HlsVideoView may be what actually starts playback.
            videoView.resumePlayback();
            if (playButton != null) {
                playButton.setVisibility(GONE);
            }
        } else {
            if (playButton != null) {
                playButton.setVisibility(VISIBLE);
            }
        }


        // ----------------------------------------------------------------
        // 6. Insert the views
        // ----------------------------------------------------------------

        // a. VideoView
        addView(videoView);

        // b. Loader view
        if (!config.videoSettings.loaderAnimationUrl.isEmpty()) {
            // Loops without end: onPlaybackReady hides it and onBuffering shows it again.
            loaderAnimation = new LottieAnimationView(getContext());
            loaderAnimation.setRepeatCount(LottieDrawable.INFINITE);
            AnimationLoader.loadInto(context, loaderAnimation, config.videoSettings.loaderAnimationUrl);
            LayoutParams lp = new LayoutParams(
                    (int) DimensUtils.dpToPx(config.videoSettings.loaderSize),
                    (int) DimensUtils.dpToPx(config.videoSettings.loaderSize)
            );
            lp.gravity = Gravity.CENTER;
            loaderAnimation.setLayoutParams(lp);
            loaderAnimation.playAnimation();
            addView(loaderAnimation);
        }
        // c. OverlayView

        if (config.videoSettings.showOverlay) {
            // The overlay is added after the video and loader, so it draws above them.
            if (overlayView != null) {
                addView(overlayView);
            }
            if (overlayView != null) {
                // It starts invisible. onRenderedFirstFrame reveals it for non-PIP steps, while
                // PIP steps reveal it through setState.
                overlayView.setVisibility(INVISIBLE);
            }

            // Overlay mode adds no play/pause icons and no tap handler, only the volume icons, and
            // only for the listed step types with showVolumeButtons set.
            if (config.videoSettings.showVolumeButtons && muteButton != null && unmuteButton != null && stepsForVolumeButton.contains(flowStep.type)) {
                addView(muteButton);
                addView(unmuteButton);
            }
        } else {
            // d. Play pause icons
            if (playButton != null && pauseButton != null) {
                // Non-overlay mode attaches both play and pause icons only when both exist,
                // letting togglePlayButton switch between them.
                addView(playButton);
                addView(pauseButton);
            }
            // e. Mute button
            if (config.videoSettings.showVolumeButtons && muteButton != null && unmuteButton != null && stepsForVolumeButton.contains(flowStep.type)) {
                addView(muteButton);
                addView(unmuteButton);
            }
            // Touch to toggle play/pause
            setOnClickListener(v -> togglePlayButton(v));
        }
        // ----------------------------------------------------------------
        // 7. Hide loader when video is ready
        // ----------------------------------------------------------------
        videoView.setVideoStatusListener(new HlsVideoView.VideoStatusListener() {
            @Override
            public void onPlaybackReady() {
                if (loaderAnimation != null) {
                    loaderAnimation.setVisibility(View.GONE);
                }
            }

            @Override
            public void onBuffering() {
                if (loaderAnimation != null) {
                    loaderAnimation.setVisibility(View.VISIBLE);
                }
            }
        });

        // ----------------------------------------------------------------
        // 9. Autoplay
        // ----------------------------------------------------------------

        videoView.setOnPlayerListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                DebugHelper.log("[HLS] First Frame Rendered");
                try {
                    // The listener removes itself, so these settings are applied for the first
                    // rendered frame only, not again after loops or new frames.
                    videoView.getExoPlayer().removeListener(this);
                    if (overlayView != null && config.videoSettings.showOverlay && !flowStep.type.equals("PIPVIDEO")) {
                        overlayView.setVisibility(VISIBLE);
                    }
                    // The play icon is hidden once a frame renders, whatever the autoplay setting
                    // was.
                    if (playButton != null) {
                        playButton.setVisibility(View.GONE);
                    }
                    if (config.videoSettings.loop) {
                        // REPEAT_MODE_ALL restarts the single media item when it ends.
                        videoView.getExoPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                    }
                    if (muteButton != null && unmuteButton != null) {
                        // A muted start shows the unmute icon, and the reverse: the visible icon
                        // is the action a tap on it performs.
                        if (config.videoSettings.muted) {
                            videoView.mute();
                            muteButton.setVisibility(View.GONE);
                            unmuteButton.setVisibility(View.VISIBLE);
                        } else {
                            videoView.unmute();
                            muteButton.setVisibility(View.VISIBLE);
                            unmuteButton.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged here so they do not escape the player callback.
                    DebugHelper.logException(e);
                }
            }
        });
    }

    private void onVideoTap(View view) {
        // Starts playback only when the video is paused, and hides both icons; a tap on the play
        // icon during playback does nothing.
        if (!videoView.isPlaying2()) {
            videoView.resumePlayback();
            playButton.setVisibility(GONE);
            pauseButton.setVisibility(GONE);
        }
    }

    private void onPauseClick(View view) {
        // Pauses and swaps to the play icon, so the next tap on it resumes through onVideoTap.
        if (videoView.isPlaying2()) {
            videoView.pausePlayback();
            pauseButton.setVisibility(GONE);
            playButton.setVisibility(VISIBLE);
        }
    }

    private void onUnmuteClick(View view) {
        if (tracker != null) {
            // Reports the action to the flow listener, with the step id and UNMUTE as both action
            // values, before changing the volume.
            tracker.onAction(flowStep.id, "UNMUTE", "UNMUTE", null, "ANDROID", false, false);
        }
        videoView.unmute();
        muteButton.setVisibility(View.VISIBLE);
        unmuteButton.setVisibility(View.GONE);
    }

    private void onMuteClick(View view) {
        if (tracker != null) {
            tracker.onAction(flowStep.id, "MUTE", "MUTE", null, "ANDROID", false, false);
        }
        // Mirrors onUnmuteClick: the mute icon is hidden and the unmute icon shown, so one tap
        // target stays visible.
        videoView.mute();
        muteButton.setVisibility(View.INVISIBLE);
        unmuteButton.setVisibility(View.VISIBLE);
    }

    private void togglePlayButton(View view) {
        if (playButton == null || pauseButton == null) {
            return;
        }
        // Taps on the container are ignored while either icon is showing, so the icons' own
        // handlers take the tap until they are hidden.
        if (playButton.getVisibility() == VISIBLE || pauseButton.getVisibility() == VISIBLE) return;
        // A paused video shows the play icon, which stays until it is tapped.
        if (!videoView.isPlaying2()) {
            playButton.setVisibility(VISIBLE);
            pauseButton.setVisibility(GONE);
            playButton.bringToFront();
        } else {
            pauseButton.setVisibility(VISIBLE);
            playButton.setVisibility(GONE);
            pauseButton.bringToFront();
            // While playing, the pause icon shows and hides itself again 2 seconds later unless it
            // is tapped first.
            postDelayed(this::hidePauseButton, 2000);
        }
    }


    private void applyDefaultLayout() {
        // Restores both volume icons to volumeIconSize with the plain margins, undoing
        // applyPipLayout.
        int size = (int) DimensUtils.dpToPx(config.videoSettings.volumeIconSize);
        DimensUtils.updateIconLayout(muteButton, size, 0, (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin), (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin), 0);
        DimensUtils.updateIconLayout(unmuteButton, size, 0, (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin), (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin), 0);
    }

    private void applyPipLayout() {
        // Uses the PIP icon size and adds topOffset to the third margin argument, shifting the
        // icons by the space reserved above the video.
        int size = (int) DimensUtils.dpToPx(config.videoSettings.pipVolumeIconSize);
        DimensUtils.updateIconLayout(muteButton, size, 0, (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin), (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin) + topOffset, 0);
        DimensUtils.updateIconLayout(unmuteButton, size, 0, (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin), (int) DimensUtils.dpToPx(config.videoSettings.volumeIconMargin) + topOffset, 0);
    }
    private void hidePauseButton() {
        // Runs 2 seconds after togglePlayButton, whether or not the icon was already hidden by a
        // tap.
        pauseButton.setVisibility(View.GONE);
    }
}
