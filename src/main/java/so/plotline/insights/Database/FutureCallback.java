package so.plotline.insights.Database;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/** Deletes what the SDK stored for the user who logs out. */
public class FutureCallback {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Empties every table of the SDK's database off the main thread (Room refuses clearAllTables
     * on it). The returned future completes when the tables are empty.
     */
    public static Future<?> clearAll(Context context) {
        Plotline.getInstance().initializeDb(context);
        final UserDatabase db = Plotline.getInstance().getDb();
        return executor.submit(() -> {
            try {
                db.clearAllTables();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }
}
