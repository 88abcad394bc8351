package so.plotline.insights.Helpers;

import android.util.Log;

import org.json.JSONObject;

/**
 * The SDK's log: debug messages, caught exceptions and internal analytics events, all under the
 * "Plotline" tag.
 */
public class DebugHelper {
    public static final String TAG = "Plotline";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "Exception: " + t, t);
    }

    public static void logError(Exception e) {
        Log.e(TAG, "Error: " + e, e);
    }

    /** An internal analytics event (one of {@link AnalyticsEvents}) with its parameters. */
    public static void logEvent(String event, JSONObject params) {
        Log.i(TAG, event + " " + (params == null ? "{}" : params.toString()));
    }
}
