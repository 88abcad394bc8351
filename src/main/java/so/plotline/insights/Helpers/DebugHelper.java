package so.plotline.insights.Helpers;

import android.util.Log;

import org.json.JSONObject;

/**
 * The SDK's log under the "Plotline" tag: debug messages and internal analytics events once
 * Plotline.debug / the debug-events setting turn them on, caught exceptions always.
 */
public class DebugHelper {
    public static final String TAG = "Plotline";

    /** Set by Plotline.setShouldEnableDebug. */
    public static volatile boolean debugEnabled = false;
    /** Set by Plotline.setShouldEnableDebugEvents. */
    public static volatile boolean debugEventsEnabled = false;

    public static void log(String message) {
        if (debugEnabled) Log.d(TAG, String.valueOf(message));
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "Exception: " + t, t);
    }

    public static void logError(Exception e) {
        Log.e(TAG, "Error: " + e, e);
    }

    /** An internal analytics event (one of {@link AnalyticsEvents}) with its parameters. */
    public static void logEvent(String event, JSONObject params) {
        if (debugEventsEnabled) Log.i(TAG, event + " " + (params == null ? "{}" : params.toString()));
    }
}
