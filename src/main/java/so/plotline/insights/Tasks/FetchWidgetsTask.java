/*
 * Searches stored widget JSON off the main thread for a story group and reports where to open it.
 * doInBackground parses each widget's widgetData as a StoriesWidget and stops at the first story
 * whose id equals storyGroupId. It records the data, the group's index and the item index in
 * public fields, which onPostExecute hands to the listener. A widget that fails to parse is logged
 * and skipped, and the search moves on to the next one.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.List;

import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryConfig;

/**
 * Finds a story group (by id) in the stored widgets, and the page to open in it (by the story's id;
 * the first page when it is null or not found). The listener is called on the main thread, only
 * when the group was found.
 */
public class FetchWidgetsTask extends AsyncTask<Void, Void, Boolean> {
    public interface StoryFoundListener {
        void onStoryFound(List<Story> stories, StoryConfig config, int storyPosition, int itemPosition);
    }

    public final String storyId;
    public final String storyGroupId;
    public final List<WidgetData> widgets;
    public final StoryFoundListener listener;

    public StoriesData found;
    public int storyPosition;
    public int itemPosition;

    public FetchWidgetsTask(String storyId, String storyGroupId, List<WidgetData> widgets, StoryFoundListener listener) {
        this.storyId = storyId;
        this.storyGroupId = storyGroupId;
        this.widgets = widgets;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A null list leaves nothing to search, so the listener is never called.
        if (widgets == null) return false;
        for (WidgetData widget : widgets) {
            try {
                if (widget.widgetData == null) continue;
                StoriesData data = new StoriesWidget(new JSONObject(widget.widgetData)).storiesData;
                for (int i = 0; i < data.stories.size(); i++) {
                    Story story = data.stories.get(i);
                    // A null storyGroupId never equals a story id, so it ends in the not-found
                    // path.
                    if (!story.id.equals(storyGroupId)) continue;
                    found = data;
                    storyPosition = i;
                    itemPosition = 0;
                    // The loop does not stop at a match, so the last item whose id is storyId sets
                    // the position, and with no match it stays 0. Items with ids a, b and c and a
                    // storyId of c give 2.
                    for (int j = 0; j < story.items.size(); j++) {
                        if (story.items.get(j).id.equals(storyId)) itemPosition = j;
                    }
                    return true;
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        DebugHelper.log("Story group not found: " + storyGroupId);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // ok is true only after found and both positions were set, so the listener receives the
        // group that matched.
        if (ok && listener != null) listener.onStoryFound(found.stories, found.config, storyPosition, itemPosition);
    }
}
