/*
 * Builds the view of one story page and ties its video playback to the page's lifecycle.
 * newInstance fills in the item and watch listener, then the holder sets the navigator and config.
 * The config must be in place before onCreateView, which hands it to the video player, while the
 * navigator is read only when playback first turns ready. onCreateView puts the media in a black
 * frame with a spinner on top, and onResume and onPause resume and pause the video when there is
 * one.
 */
package so.plotline.insights.FlowViews.Stories;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;

import com.bumptech.glide.Glide;

import so.plotline.insights.FlowViews.HlsVideoView;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.StoryItem;

/**
 * One page of a story: its image (Glide, StoryImageListener) or video (HlsVideoView,
 * StoryPlaybackListener) under a spinner, with StoryTouchListener for taps and swipes.
 */
public class StoryFragment extends Fragment {
    public StoryItem item;
    public VideoWatchListener watchListener;
    public StoryNavigator navigator;
    public StoryConfig config;
    public boolean longPressed = false;

    public View loadingView;
    public ImageView imageView;
    public View videoView;
    public HlsVideoView videoPlayer;

    public static StoryFragment newInstance(StoryItem item, VideoWatchListener watchListener) {
        StoryFragment fragment = new StoryFragment();
        fragment.item = item;
        fragment.watchListener = watchListener;
        return fragment;
    }

    public void setNavigator(StoryNavigator navigator) {
        this.navigator = navigator;
    }

    public StoryNavigator getNavigator() {
        return navigator;
    }

    public void setConfig(StoryConfig config) {
        this.config = config;
    }

    public boolean isLongPressed() {
        return longPressed;
    }

    public void setLongPressed(boolean longPressed) {
        this.longPressed = longPressed;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Without an item the page stays an empty black frame, with no spinner and no touch
        // handling.
        if (item == null) return root;
        String mediaType = item.mediaType;
        // Only the exact string "VIDEO" picks the player; any other media type, null included, is
        // shown as an image.
        if ("VIDEO".equals(mediaType)) {
            videoPlayer = new HlsVideoView(requireContext(), null, false, false, watchListener, null, config);
            videoPlayer.setVideoStatusListener(new StoryPlaybackListener(this));
            // The page's bar starts once the video is first ready, as an image's does on load.
            videoPlayer.setOnPlayerListener(new Player.Listener() {
                // The flag lives as long as this view, so markViewed runs once even when the
                // player goes back to ready after buffering or seeking.
                boolean viewed = false;

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY && !viewed && navigator != null) {
                        viewed = true;
                        navigator.markViewed();
                    }
                }
            });
            videoView = videoPlayer;
            root.addView(videoView, fill);
            videoView.setOnTouchListener(new StoryTouchListener(this, mediaType));
            // The listeners are attached before the URI is set, so state changes from this load
            // reach them.
            videoPlayer.setVideoURI(Uri.parse(item.mediaUrl));
        } else {
            imageView = new ImageView(requireContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image starts fully transparent, so nothing of it shows until its alpha is
            // raised.
            imageView.setAlpha(0f);
            root.addView(imageView, fill);
            imageView.setOnTouchListener(new StoryTouchListener(this, mediaType));
            Glide.with(this).load(item.mediaUrl).listener(new StoryImageListener(this)).into(imageView);
        }
        loadingView = new ProgressBar(requireContext());
        // Added last, so the spinner is drawn above the media and centred in the page.
        root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only video pages pause and resume here; an image page has no player to follow the
        // lifecycle.
        if (videoPlayer != null) videoPlayer.resumePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPlayer != null) videoPlayer.pausePlayback();
    }
}
