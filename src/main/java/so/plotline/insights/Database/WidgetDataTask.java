/*
 * Loads one widget's stored JSON by its client element id on a background thread and parses it
 * into a StoriesWidget for the listener. initializeDb is called with the application context
 * before the lookup.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Plotline;
import so.plotline.insights.TaskResultListener;

/** Reads the stored data of one widget; the listener gets it (or null) on the main thread. */
public class WidgetDataTask extends AsyncTask<Void, Void, StoriesWidget> {
    public final Context context;
    public final String elementId;
    public final TaskResultListener<StoriesWidget> listener;

    public WidgetDataTask(Context context, String elementId, TaskResultListener<StoriesWidget> listener) {
        // Only the application context is kept, so a pending task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.elementId = elementId;
        this.listener = listener;
    }

    @Override
    protected StoriesWidget doInBackground(Void... voids) {
        try {
            Plotline.getInstance().initializeDb(context);
            WidgetData data = Plotline.getInstance().getDb().widgetDataDao().findByClientElementId(elementId);
            // A missing row or a row without data gives null, and so does JSON that fails to parse
            // or build, through the catch below.
            if (data == null || data.widgetData == null) return null;
            return new StoriesWidget(new JSONObject(data.widgetData));
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(StoriesWidget result) {
        if (listener != null) listener.onTaskResult(result);
    }
}
