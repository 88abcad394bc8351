/*
 * Upserts one row for each name in eventNames off the main thread, inside a single database
 * transaction. A new name starts at count 1, with first and last use set to now. An existing name
 * gets its count raised by one, now appended to its timestamp list, and its properties replaced by
 * this call's properties.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Counts a tracked event under each of its names (the event's own and its composite names): the
 * events table keeps count, first and last use, every time it was tracked and its last properties.
 */
public class TrackEventTask extends AsyncTask<Void, Void, Void> {
    public final String eventName;
    public final Set<String> eventNames;
    public final JSONObject eventParams;

    public TrackEventTask(String eventName, Set<String> eventNames, JSONObject eventParams) {
        this.eventName = eventName;
        this.eventNames = eventNames;
        this.eventParams = eventParams;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null) return null;
            EventDao dao = db.eventDao();
            // One timestamp is taken for the whole call, so all names tracked together share the
            // same time.
            long now = System.currentTimeMillis();
            // Null params are stored as an empty JSON object.
            String properties = eventParams == null ? new JSONObject().toString() : eventParams.toString();
            db.runInTransaction(() -> {
                for (String name : eventNames) {
                    Event event = dao.findByName(name);
                    if (event == null) {
                        event = new Event();
                        event.eventName = name;
                        event.count = 1;
                        event.firstUsed = now;
                        event.lastUsed = now;
                        event.timestamps = new JSONArray().put(now).toString();
                        event.properties = properties;
                        dao.insert(event);
                    } else {
                        JSONArray timestamps;
                        try {
                            timestamps = new JSONArray(event.timestamps);
                        } catch (Exception e) {
                            timestamps = new JSONArray();
                        }
                        // A null count is treated as 0 and is written back as 1, while a count of
                        // 4 is written back as 5.
                        int count = event.count == null ? 0 : event.count;
                        dao.updateEvent(name, count + 1, now, timestamps.put(now).toString(), properties);
                    }
                }
            });
        } catch (Exception e) {
            // An exception inside runInTransaction rolls the transaction back, so a failure on one
            // name also undoes the names already handled in this call.
            DebugHelper.logException(e);
        }
        return null;
    }
}
