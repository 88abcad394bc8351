/*
 * Looks up the stored view rows of a list of stories on a background thread and delivers their
 * last seen indexes to a listener on the main thread. The constructor keeps only the story ids.
 * The lookup asks storyViewDao for those ids and skips any row that has no index.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

/**
 * Reads the last seen page index of each story group (storyview table); the listener gets
 * storyId -> index on the main thread. Groups never opened are absent.
 */
public class StoriesUpdateTask extends AsyncTask<Void, Void, Map<String, Integer>> {
    public interface SeenPositionsListener {
        void onPositions(Map<String, Integer> positions);
    }

    public final List<String> storyIds = new ArrayList<>();
    public final SeenPositionsListener listener;

    public StoriesUpdateTask(List<Story> stories, SeenPositionsListener listener) {
        for (Story story : stories) storyIds.add(story.id);
        this.listener = listener;
    }

    @Override
    protected Map<String, Integer> doInBackground(Void... voids) {
        Map<String, Integer> positions = new HashMap<>();
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            // With no database or no ids, the listener still receives an empty map rather than
            // nothing.
            if (db == null || storyIds.isEmpty()) return positions;
            for (StoryView view : db.storyViewDao().getStoryViewsByIds(storyIds)) {
                if (view.lastViewedSlideIndex != null) positions.put(view.storyId, view.lastViewedSlideIndex);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return positions;
    }

    @Override
    protected void onPostExecute(Map<String, Integer> positions) {
        if (listener != null) listener.onPositions(positions);
    }
}
