/*
 * Writes the backend's widget array to the widget table on a background thread, then pushes the
 * stored rows out on the main thread. A row is built for each array entry that carries an
 * elementId. Inside one transaction the table is emptied and refilled, and a partial update first
 * carries over the old rows whose ids are not among the new ones. Plotline and the callbacks
 * receive the list read back after the transaction, not the list that was built.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.WeakCallbackList;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * Stores the widget data that the backend sent (one row per widget elementId) and hands the
 * stored list to Plotline, its data listener, the widget-ready callbacks and the shown widgets.
 */
public class WidgetUpdateTask extends AsyncTask<Void, Void, List<WidgetData>> {

    /** Told once when widget data has been stored. */
    public interface WidgetsDataListener {
        void onWidgetsData(List<WidgetData> widgetsData);
    }

    public final JSONArray widgets;
    /** Only the given widgets are replaced; the others stay stored. */
    public final boolean isUpdate;
    /** Shown widgets re-render from the new data. */
    public final boolean refreshWidgets;

    /** Replaces all stored widget data with the given array (an empty one clears it). */
    public WidgetUpdateTask(JSONArray widgets) {
        this(widgets, false, true);
    }

    public WidgetUpdateTask(JSONArray widgets, boolean isUpdate, boolean refreshWidgets) {
        // A null array is treated as empty, which in full-replace mode clears every stored widget.
        this.widgets = widgets == null ? new JSONArray() : widgets;
        this.isUpdate = isUpdate;
        this.refreshWidgets = refreshWidgets;
    }

    @Override
    protected List<WidgetData> doInBackground(Void... voids) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null) return null;
            WidgetDao dao = db.widgetDataDao();
            long now = System.currentTimeMillis();
            List<WidgetData> rows = new ArrayList<>();
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject widget = widgets.optJSONObject(i);
                // Only entries that are objects with an elementId key become rows, and the rest
                // are skipped.
                String elementId = widget == null ? null : widget.optString("elementId", null);
                if (elementId == null) continue;
                WidgetData row = new WidgetData();
                row.clientElementId = elementId;
                row.widgetData = widget.toString();
                row.lastUpdated = now;
                rows.add(row);
            }
            db.runInTransaction(() -> {
                if (isUpdate) {
                    List<WidgetData> kept = new ArrayList<>();
                    for (WidgetData old : dao.getAll()) {
                        boolean replaced = false;
                        // An old row is kept only when no new row shares its elementId. With A and
                        // B stored and a new B, kept is [A], so the rows become [A, new B], with
                        // the kept rows first.
                        for (WidgetData row : rows) replaced |= row.clientElementId.equals(old.clientElementId);
                        if (!replaced) kept.add(old);
                    }
                    rows.addAll(0, kept);
                }
                // Deleting and reinserting inside one transaction means a failed insert rolls back
                // and leaves the old rows in place.
                dao.deleteAll();
                dao.insert(rows.toArray(new WidgetData[0]));
            });
            return dao.getAll();
        } catch (Exception e) {
            DebugHelper.logException(e);
            // A null result makes onPostExecute return early, so nothing is notified about a
            // failed write.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<WidgetData> stored) {
        if (stored == null) return;
        Plotline plotline = Plotline.getInstance();
        plotline.setWidgetsData(stored);
        WidgetsDataListener listener = plotline.getWidgetsDataListener();
        if (listener != null) {
            // The data listener is cleared before it is called, so it fires only for the first
            // store after it was set.
            plotline.setWidgetsDataListener(null);
            listener.onWidgetsData(stored);
        }
        // The loop runs over a copy of the callback list, so callbacks that add or remove entries
        // do not disturb it, and a callback that throws does not stop the rest.
        for (PlotlineWidget.RefreshCallback callback : new ArrayList<>(plotline.getWidgetsReadyCallbacks())) {
            try {
                callback.onChanged();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        if (refreshWidgets) WeakCallbackList.getInstance().notifyListeners();
    }
}
