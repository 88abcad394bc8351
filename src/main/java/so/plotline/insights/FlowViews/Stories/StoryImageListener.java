/*
 * Listens for a story fragment's image load through Glide. When the image is ready it marks the
 * story viewed through the navigator, which starts its progress bar. It also hides the loading
 * view and fades the image in over 300 ms. A failed load does nothing.
 */
package so.plotline.insights.FlowViews.Stories;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import so.plotline.insights.Helpers.DebugHelper;

public class StoryImageListener implements RequestListener<Drawable> {
    private final StoryFragment storyFragment;

    public StoryImageListener(StoryFragment storyFragment) {
        this.storyFragment = storyFragment;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        try {
            StoryNavigator parent = storyFragment.getNavigator();
            parent.markViewed();
            storyFragment.loadingView.setVisibility(View.GONE);
            storyFragment.imageView.animate().alpha(1f).setDuration(300).start();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }
}
