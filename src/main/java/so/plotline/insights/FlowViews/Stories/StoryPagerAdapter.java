/*
 * Feeds a ViewPager2 with one StoryFragment for each item of a single flow, giving each fragment
 * the shared navigator and config. Each fragment also gets a callback that sends a "videoWatched"
 * event with the flow id, the item id and the value the fragment passes.
 */
package so.plotline.insights.FlowViews.Stories;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.StoryItem;
import so.plotline.insights.Network.ApiClient;

public class StoryPagerAdapter extends FragmentStateAdapter {
    private List<StoryItem> stories;
    private StoryNavigator navigator;
    private final StoryConfig config;

    private Story flow;
    public StoryPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<StoryItem> stories, StoryConfig config, StoryNavigator navigator, Story flow) {
        super(fragmentActivity);
        this.stories = stories;
        this.navigator = navigator;
        this.config = config;
        this.flow = flow;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        StoryFragment fragment =
                StoryFragment.newInstance(stories.get(position), value -> {
                    // The callback is built per position, so it reports the item the fragment was
                    // created for; it is skipped if the flow, the list or that item is null.
                    if (flow != null && stories != null && stories.get(position) != null) ApiClient.trackStoryEvent(flow.id, stories.get(position).id, "videoWatched", value, false);
                });
        fragment.setNavigator(navigator);
        fragment.setConfig(config);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // The page count follows the flow's item list, so the navigator's last-page checks rely on
        // this size.
        return stories.size();
    }
}
