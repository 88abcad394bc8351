/*
 * Links a video player's status to the navigator. When playback is ready it resumes the story,
 * which fades in the controls, resumes a paused bar and restarts the timer, and it hides the
 * loader. While the video buffers it pauses the story and shows the loader, so the page cannot
 * advance during buffering.
 */
package so.plotline.insights.FlowViews.Stories;

import android.view.View;

import so.plotline.insights.FlowViews.HlsVideoView;
import so.plotline.insights.Helpers.DebugHelper;

public class StoryPlaybackListener implements HlsVideoView.VideoStatusListener {
    private final StoryFragment storyFragment;

    public StoryPlaybackListener(StoryFragment storyFragment) {
        this.storyFragment = storyFragment;
    }

    @Override
    public void onPlaybackReady() {
        try {
            StoryNavigator parent = storyFragment.getNavigator();
            parent.resumeStory();
            storyFragment.loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onBuffering() {
        try {
            StoryNavigator parent = storyFragment.getNavigator();
            parent.pauseStory();
            storyFragment.loadingView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
