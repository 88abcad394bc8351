package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's key-value preferences (device id, user id, locale). */
public class ShapeTrim {
    public static final String PREFS_NAME = "plotline_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The stored value, or null when the key is unset. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
