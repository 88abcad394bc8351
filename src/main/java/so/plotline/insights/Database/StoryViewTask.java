package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Stores the index of the last page seen in a story group (storyview table), so the group opens
 * after it next time and its thumbnail shows as seen once the last page was seen.
 */
public class StoryViewTask extends AsyncTask<Void, Void, Void> {
    public final String storyId;
    public final int index;

    public StoryViewTask(String storyId, int index) {
        this.storyId = storyId;
        this.index = index;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null || storyId == null) return null;
            StoryViewDao dao = db.storyViewDao();
            long now = System.currentTimeMillis();
            if (dao.getStoryViewById(storyId) == null) {
                StoryView view = new StoryView();
                view.storyId = storyId;
                view.lastViewedSlideIndex = index;
                view.lastUpdated = now;
                dao.insertStoryViews(view);
            } else {
                dao.updateLastViewed(storyId, index, now);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}
